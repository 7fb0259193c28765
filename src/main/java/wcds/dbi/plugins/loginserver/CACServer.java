package wcds.dbi.plugins.loginserver;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CACServer
{
    private static String TRUSTSTORE_FILE = "CWMSClientTrust.ts";
    private static String TRUSTSTORE_PATH = TRUSTSTORE_FILE;
    private static String TRUSTSTORE_PASS = "TRUSTSTORE_PASSWORD_PLACEHOLDER";
    private static int SOCKET_TIMEOUT = 60000;
    private static int _timeout = SOCKET_TIMEOUT;
    private static X509TrustManager _trustManager;

    /**
     * Get timeout in milliseconds for socket connections
     * @return timeout in milliseconds
     */
    public static int getTimeOut() { return _timeout; }

    /**
     * Get the trust manager of the loaded trust store
     * @return the trust manager that client certificates are checked against
     */
    public static X509TrustManager getTrustManager() { return _trustManager; }

    /**
     * Pull up a java logger 
     * @return the java logger
     */
    protected static Logger getLogger()
    {
        return Logger.getLogger(CACServer.class.getName());
    }
    /**
     * Runs the CAC server for client authentication.
     * Looks for a system property "CWMS_HOME" or "CWMS_EXE" in order to determine the certificate file location.
     * <ul>
     * <li> -Dcac.trustStore = the cacerts file containing trusted certificates; client certificates are checked against it.
     * <li> -Dcac.trustStorePassword = the password for the truststore
     * <li> -Dcac.socket.timeout = the socket timeout in milliseconds
     * <li> -Dcwms.cavi.server.port = the cavi port; the cac server listens on this port - 1.
     * </ul>
     */
    public static void startSSLServer() 
    {
        getLogger().info("Starting CAC server");
        try {

            // the search order starts here
            if (System.getProperty("CWMS_HOME") != null) {
                TRUSTSTORE_PATH = System.getProperty("CWMS_HOME") + "/config/system_config/" + TRUSTSTORE_FILE;
            }
            if (System.getProperty("CWMS_EXE") != null) {
                if (!Files.exists(Paths.get(TRUSTSTORE_PATH))) {
                    TRUSTSTORE_PATH = System.getProperty("CWMS_EXE") + "/system_config/" + TRUSTSTORE_FILE;
                }
            }
            if (System.getProperty("cac.trustStore") != null) {
                TRUSTSTORE_PATH = System.getProperty("cac.trustStore");
            }
            if (System.getProperty("cac.trustStorePassword") != null) {
                TRUSTSTORE_PASS = System.getProperty("cac.trustStorePassword");
            }
            if (System.getProperty("cac.socket.timeout") != null ) {
                try { _timeout = Integer.parseInt(System.getProperty("cac.socket.timeout")); }
                catch(Exception e) { getLogger().warning("Error setting socket timeout : " + e.getMessage()); }
            }
            
 

            char[] passphrase = TRUSTSTORE_PASS.toCharArray();
            KeyStore ts = KeyStore.getInstance("JKS");
            try (FileInputStream fp = new FileInputStream(TRUSTSTORE_PATH)) {
                ts.load(fp, passphrase);
            }                
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            _trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            String stringPort = System.getProperty("cwms.cavi.server.port");
            if (stringPort != null)
            {
                int port = Integer.parseInt(stringPort);
                port--;
                try (ServerSocket ss = new ServerSocket(port))
                {
                    while (!Thread.currentThread().isInterrupted())
                    {
                        Socket socket = ss.accept();                    
                        CACServerThread st = new CACServerThread(socket);
                        st.start();
                    }
                }
            }
        }
        catch(Exception e) {
            getLogger().severe("Error starting CAC server: " + e.getMessage());
        }
    }
    
    public static void main(String args[]) {
        System.setProperty("cwms.cavi.server.port", "9000");
        startSSLServer();
    }
}
