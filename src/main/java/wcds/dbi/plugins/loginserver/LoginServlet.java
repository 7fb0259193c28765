/*
 * Serves GET on /login for certificate login over mutual TLS. It takes the first certificate in
 * the chain that the container placed on the request and reads a 10-digit number from the subject,
 * the same way the socket thread does. It then looks up the user id and session key through the
 * same database procedure. On success it sets a "UserCredential" cookie holding
 * "userid:sessionKey" and status 200; otherwise the response stays 401. The database login comes
 * from dbi.conf, an entry keyed by the host part of the connect URL in dbi.properties; both files
 * are read from CWMS_HOME/config/properties.
 */
package wcds.dbi.plugins.loginserver;

import hec.io.PasswordFile;
import hec.lang.PasswordFileEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wcds.dbi.client.JdbcConnection;

public class LoginServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   protected static Logger getLogger() {
      return Logger.getLogger(LoginServlet.class.getName());
   }
   
   /**
    * Reads dbi.conf and dbi.properties from disk on each call, since nothing is cached. Any
    * exception is logged and turned into a null return.
    */
   public static Connection getDBConnection() {
      try {
         
         String[] userAndPass = getDbiDbUserAndPass();
         
         String dbiUser = userAndPass[0];
         String pass = userAndPass[1];
         
         String office = getCwmsProperty("cwms.dbi.OfficeId");
         
         return JdbcConnection.getConnection(dbiUser, pass, office);
         
      } catch (Exception e) {
         getLogger().severe("Error getting connection: " + e.getMessage());
         return null;
      }
   }   
   
   /**
    * Unlike the socket thread, this version closes the connection with try-with-resources. A null
    * resource is allowed there and is simply not closed. It returns null when the connection is
    * null, when either OUT value is null, or after a logged SQLException.
    */
   private String getUserCredentials(long p_edip) {
      String get_session_str = "begin cwms_sec.get_user_credentials(?,?,?); end;";
      String sessionKey = null;
      
      try (Connection conn = getDBConnection()) {
         if (conn == null) {
            return null;
         }

         try (CallableStatement callStmt = conn.prepareCall(get_session_str)) {
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.registerOutParameter(3, Types.VARCHAR);
            callStmt.setLong(1, p_edip);
            callStmt.execute();

            if ((callStmt.getString(2) != null) && (callStmt.getString(3) != null)) {
               CACCredentials.addUserKey(callStmt.getString(2), callStmt.getString(3));
               sessionKey = callStmt.getString(3);
            }
         }

      } catch (SQLException e) {
         getLogger().severe("Fatal Error in getting user credentials.");      
         getLogger().severe(e.getMessage());
      }

      return sessionKey;
   }
   
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      
      String userName = null;
      
      // 401 is set first so that every path that does not reach the success branch answers as
      // unauthorized.
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

      // The servlet container sets this attribute when mutual TLS is used, and element 0 is the
      // client's own certificate.
      X509Certificate[] xcArray = (X509Certificate[]) request
            .getAttribute("javax.servlet.request.X509Certificate");

      // Writes each subject in the chain to standard output, not to the logger.
      for (X509Certificate xc : xcArray) {
         System.out.println(xc.getSubjectX500Principal());
      }

     
      String[] cnArray = xcArray[0].getSubjectX500Principal().toString().split(",");
      
      // When the first RDN has 10 characters or fewer, the response stays 401 and no content type
      // is set.
      if (cnArray != null && cnArray[0].length()>10) {
         long edip = Long.parseLong(cnArray[0].substring(cnArray[0].length()-10,cnArray[0].length()));
         userName = cnArray[0].substring(0,cnArray[0].length()-10);
         String sessionKey = getUserCredentials(edip);

         getLogger().info("Username: "+userName);
         
         if (sessionKey != null) {
            String estr = CACCredentials.getUserid(sessionKey) + ":" + sessionKey;
         
            // The cookie carries the plain "userid:sessionKey" text, whereas the socket thread
            // passes the same string through SSLCertUtil.encrypt.
            Cookie ck = new Cookie("UserCredential", estr);
            response.addCookie(ck);
            response.setStatus(HttpServletResponse.SC_OK);
         } else {
            getLogger().warning("Null session key for: "+userName);
         }
         
         response.setContentType("text/html");
      }
   }
   
   /**
    * Returns {user, password}, taken from the dbi.conf entry whose key is the connect string. The
    * PasswordFile is closed in finally even if reading the entry throws.
    */
   private static String[] getDbiDbUserAndPass() throws Exception {
      String user = null;
      String pass = null;
      String dbUrl = getCwmsProperty("cwms.dbi.ConnectUsingUrl");
      
      // Example: "jdbc:oracle:thin:@host:1521/svc" gives the key "host:1521/svc". A URL without
      // "@" is used whole.
      String connStr = dbUrl.indexOf("@") == -1 ? dbUrl : dbUrl.split("@")[1];
      
      // The system property takes precedence over the environment variable of the same name.
      String cwmsHome = System.getProperty("CWMS_HOME");
      if (cwmsHome == null) {
         cwmsHome = System.getenv("CWMS_HOME");
      }
      if (cwmsHome == null) {
         throw new Exception("CWMS_HOME is undefined.");
      } else {
         String dbiConfFilename = cwmsHome + "/config/properties/dbi.conf";
         File dbiConfFile = new File(dbiConfFilename);
         boolean exists = dbiConfFile.exists();
         boolean isFile = dbiConfFile.isFile();

         if (exists && isFile) {
            PasswordFile pwf = new PasswordFile(dbiConfFilename, false);
            try {
               PasswordFileEntry pwe = pwf.getEntry(connStr);
               user = pwe.getUserName();
               pass = pwe.getPassword();
            } finally {
               pwf.close();
            }
         } else {
            throw new FileNotFoundException(
                  "Cannot find $CWMS_HOME/config/properties/dbi.conf");
         }
      }
      String[] results = new String[2];
      results[0] = user;
      results[1] = pass;
      return results;
   }
   
   /**
    * Reloads dbi.properties on every call and throws when either CWMS_HOME, the file or the key is
    * missing. The error message names the key and the file path.
    */
   private static String getCwmsProperty(String propertyKey) throws Exception {
      String cwmsHome = System.getProperty("CWMS_HOME");
      if (cwmsHome == null) {
         cwmsHome = System.getenv("CWMS_HOME");
      }
      if (cwmsHome == null) {
         throw new Exception("CWMS_HOME is undefined.");
      } else {
         String dbiPropFilename = cwmsHome + "/config/properties/dbi.properties";
         File dbiPropFile = new File(dbiPropFilename);
         boolean exists = dbiPropFile.exists();
         boolean isFile = dbiPropFile.isFile();

         if (exists && isFile) {
            Properties dbiProps = new Properties();
            try (FileReader fileReader = new FileReader(dbiPropFile)) {
               dbiProps.load(fileReader);
            }
            
            String propertyValue = dbiProps.getProperty(propertyKey);
            if (propertyValue == null) {
               throw new Exception(propertyKey+" property not found in "+dbiPropFilename);
            } else {
               return propertyValue;
            }
            
         } else {
            throw new FileNotFoundException(
                  "Cannot find $CWMS_HOME/config/properties/dbi.properties");
         }
      }
   }
}
