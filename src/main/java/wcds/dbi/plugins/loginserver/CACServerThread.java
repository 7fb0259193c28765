/*
 * Handles one client socket for certificate login. It reads a serialized X.509 certificate through
 * a class filter, checks that the certificate is within its validity dates and is trusted by
 * CACServer's trust manager, and then reads a 10-digit number from the end of the first subject
 * RDN. That number goes to a database procedure, which returns a user id and session key; the pair
 * is registered with CACCredentials. The client is sent "userid:sessionKey", passed through
 * SSLCertUtil.encrypt with the certificate's public key. Any failure is logged, no reply is sent,
 * and the socket is closed on every path.
 */
package wcds.dbi.plugins.loginserver;

import hec.security.SSLCertUtil;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import wcds.dbi.client.JdbcConnection;

public class CACServerThread extends Thread {
   /**
    * Set once by the constructor and closed by run in its finally block, so each thread serves
    * exactly one connection.
    */
   private Socket socket = null;
   
   protected static Logger getLogger() {
      return Logger.getLogger(CACServerThread.class.getName());
   }   
   
   /**
    * Returns null instead of throwing, so every caller must test the result before using it.
    */
   public static Connection getDBConnection() {
      try {
         return JdbcConnection.getConnection();
      } catch (Exception e) {
         getLogger().severe("Error getting connection: " + e.getMessage());
         return null;
      }
   }   
   
   /**
    * Calls the procedure with the number as IN parameter 1 and reads the user id from OUT
    * parameter 2 and the session key from OUT parameter 3. Only when both are non-null is the pair
    * stored in CACCredentials and the key returned. Otherwise, or after a logged SQLException, the
    * result is null. The finally block hands the connection to closeConnection on every path and
    * ignores errors from closing it.
    */
   private String getUserCredentials(long p_edip) {
      String get_session_str = "begin cwms_sec.get_user_credentials(?,?,?); end;";
      Connection conn = getDBConnection();
      String sessionKey = null;
      
      try {
         if (conn == null) {
            return null;
         }
         try (CallableStatement callStmt = conn.prepareCall(get_session_str)) {
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.registerOutParameter(3, Types.VARCHAR);
            callStmt.setLong(1, p_edip);
            callStmt.execute();
            
            if ((callStmt.getString(2) != null) && (callStmt.getString(3) != null)) {
               CACCredentials.addUserKey(callStmt.getString(2),callStmt.getString(3));
               sessionKey = callStmt.getString(3);
            } else {
               return null;
            }
         }

      } catch (SQLException e) {
         getLogger().severe("Fatal Error in getting user credentials.");      
         getLogger().severe(e.getMessage());
      } finally {
         try {
            JdbcConnection.closeConnection(conn);
         } catch (SQLException e) {
         }
      }
      return sessionKey;
   }   
   
   public CACServerThread(Socket socket) {
      super("CACServerThread");
      this.socket = socket;
   }
   
   @Override
   public void run() {
      
      try {
         String userName = null;
         // Set timeout for receiving message
         socket.setSoTimeout(CACServer.getTimeOut());
         // Initiate connection and get X509Certificate
         ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
         // A serialized certificate travels as Certificate.CertificateRep and resolves to X509CertImpl; accept nothing else
         ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
               "java.security.cert.Certificate$CertificateRep;sun.security.x509.X509CertImpl;!*"));
         X509Certificate xc = (X509Certificate) ois.readObject();
         // Only a valid certificate that the server's trust store trusts gets a session key
         xc.checkValidity();
         // The auth type passed is the key algorithm, for example "RSA". An untrusted chain throws
         // a CertificateException, which is caught by the general handler below.
         CACServer.getTrustManager().checkClientTrusted(new X509Certificate[] {xc}, xc.getPublicKey().getAlgorithm());
         getLogger().info("Request connection from: "+xc.getSubjectX500Principal().getName());
         
         // First RDN ends with the 10-digit EDIPI, preceded by the user name
         String[] cnArray = xc.getSubjectX500Principal().toString().split(",");
         // Example: the subject "CN=DOE.JOHN.Q.1234567890, OU=X" splits into a first part
         // "CN=DOE.JOHN.Q.1234567890". Its last 10 characters give edip 1234567890, and userName
         // is "CN=DOE.JOHN.Q." with the "CN=" prefix still on it. If the first part is 10
         // characters or shorter, no reply is sent. A tail that is not numeric throws
         // NumberFormatException.
         if (cnArray != null && cnArray[0].length()>10) {
            long edip = Long.parseLong(cnArray[0].substring(cnArray[0].length()-10,cnArray[0].length()));
            userName = cnArray[0].substring(0,cnArray[0].length()-10);
            String sessionKey = getUserCredentials(edip);
            getLogger().info("Username: "+userName);
            // send message
            if (sessionKey != null) {
               // The user id is looked up by the key that getUserCredentials has just registered.
               String estr = CACCredentials.getUserid(sessionKey) + ":" + sessionKey;
               byte[] message = SSLCertUtil.encrypt(estr, xc.getPublicKey());
               // The output stream is opened only on success, so the client receives either one
               // byte[] object or nothing before the socket closes.
               ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
               oos.writeObject(message);
            } else {
               getLogger().warning("Null session key for: "+userName);
            }
         }
      }
      catch (Exception e) {
         // Timeouts, filter rejections, validity and trust failures, and parse errors all end here
         // with only a warning logged.
         getLogger().warning("Error in getting session key: " + e.getMessage());
      } finally {
         
         try {
            socket.close();
         } catch (IOException e) {
            getLogger().warning("Error closing socket: " + e.getMessage());
         }
      }
   }
   
}
