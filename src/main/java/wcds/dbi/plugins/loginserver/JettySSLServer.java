/*
 * Starts an HTTPS Jetty server that requires client certificates and serves LoginServlet at
 * /login. startSSLServer first resolves the key store and trust store paths and passwords from
 * system properties, in a fixed order of precedence. It then loads both stores as JKS and wires
 * them into an SslContextFactory. The connector binds to one less than cwms.cavi.server.port, and
 * the calling thread blocks in join until the server stops.
 */
package wcds.dbi.plugins.loginserver;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class JettySSLServer {

   /**
    * These statics are mutable and startSSLServer overwrites them, so a later call begins from
    * whatever values the earlier call left behind.
    */
   private static String KEYSTORE_FILE = "CWMSServerKey.ks";

   /**
    * The default is the bare file name, which resolves against the process working directory.
    */
   private static String KEYSTORE_PATH = KEYSTORE_FILE;

   private static String KEYSTORE_PASS = "<keystore-password>";

   private static String TRUSTSTORE_FILE = "CWMSClientTrust.ts";

   private static String TRUSTSTORE_PATH = TRUSTSTORE_FILE;

   private static String TRUSTSTORE_PASS = "<keystore-password>";

   public static void startSSLServer() throws Exception {

      // Example: with CWMS_HOME=/opt/c the key store path becomes
      // /opt/c/config/system_config/CWMSServerKey.ks.
      if (System.getProperty("CWMS_HOME") != null) {
         KEYSTORE_PATH = System.getProperty("CWMS_HOME") + "/config/system_config/"
               + KEYSTORE_FILE;
         TRUSTSTORE_PATH = System.getProperty("CWMS_HOME") + "/config/system_config/"
               + TRUSTSTORE_FILE;
      }

      if (System.getProperty("CWMS_EXE") != null) {
         // Each store falls back to the CWMS_EXE directory on its own, and only when no file
         // exists at its current path.
         if (!Files.exists(Paths.get(KEYSTORE_PATH)))
            KEYSTORE_PATH = System.getProperty("CWMS_EXE") + "/system_config/" + KEYSTORE_FILE;

         if (!Files.exists(Paths.get(TRUSTSTORE_PATH)))
            TRUSTSTORE_PATH = System.getProperty("CWMS_EXE") + "/system_config/" + TRUSTSTORE_FILE;
      }

      // Explicit javax.net.ssl.cwms.* properties override every path and password chosen above.
      if (System.getProperty("javax.net.ssl.cwms.keyStore") != null) {
         KEYSTORE_PATH = System.getProperty("javax.net.ssl.cwms.keyStore");
      }
      if (System.getProperty("javax.net.ssl.cwms.keyStorePassword") != null) {
         KEYSTORE_PASS = System.getProperty("javax.net.ssl.cwms.keyStorePassword");
      }
      if (System.getProperty("javax.net.ssl.cwms.trustStore") != null) {
         TRUSTSTORE_PATH = System.getProperty("javax.net.ssl.cwms.trustStore");
      }
      if (System.getProperty("javax.net.ssl.cwms.trustStorePassword") != null) {
         TRUSTSTORE_PASS = System.getProperty("javax.net.ssl.cwms.trustStorePassword");
      }

      char[] passphrase = KEYSTORE_PASS.toCharArray();
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // A missing or unreadable store file throws out of startSSLServer before any server object
      // is created.
      try (FileInputStream keyStream = new FileInputStream(KEYSTORE_PATH)) {
         keyStore.load(keyStream, passphrase);
      }

      passphrase = TRUSTSTORE_PASS.toCharArray();
      KeyStore trustStore = KeyStore.getInstance("JKS");
      try (FileInputStream trustStream = new FileInputStream(TRUSTSTORE_PATH)) {
         trustStore.load(trustStream, passphrase);
      }

      Server server = new Server();

      SslContextFactory sslContextFactory = new SslContextFactory();

      sslContextFactory.setKeyStore(keyStore);
      // The key store password is also used as the password for the private keys.
      sslContextFactory.setKeyManagerPassword(KEYSTORE_PASS);

      sslContextFactory.setTrustStore(trustStore);

      // The TLS handshake fails for clients that present no certificate trusted by the trust
      // store. This is what lets LoginServlet find a certificate chain on the request.
      sslContextFactory.setNeedClientAuth(true);

      ServerConnector connector = new ServerConnector(server, sslContextFactory);

      /* Start JettyServer at (main server port retrieved from cwms.cavi.server.port property - 1) */
      String stringPort = System.getProperty("cwms.cavi.server.port");
      if (stringPort != null) {
         // Example: a port property of 20000 binds the server to 19999. A non-numeric value throws
         // NumberFormatException.
         int port = Integer.parseInt(stringPort) - 1;
         connector.setPort(port);
      } else {
         throw new Exception("Server port not defined");
      }
      server.setConnectors(new Connector[] { connector });
      // The context is rooted at "/", so the servlet answers at "/login".
      ServletContextHandler scHandler = new ServletContextHandler(server, "/");
      scHandler.addServlet(LoginServlet.class.getName(), "/login");

      ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
      errorHandler.addErrorPage(HttpServletResponse.SC_NOT_FOUND, "missing.html");
      scHandler.setErrorHandler(errorHandler);

      server.start();
      // join blocks the calling thread, including main, for as long as the server runs.
      server.join();

   }

   public static void main(String[] args) throws Exception {

      startSSLServer();
   }
}
