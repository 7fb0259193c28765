/*
 * Keeps the in-memory registry of CAC session keys and reads the database service account
 * credentials. Two maps keyed by session key hold the user id and the expiry time in epoch
 * milliseconds; every access to them takes one shared lock, and a background loop drops expired
 * keys about every ten seconds. Service credentials come from the cwms_sec.get_service_credentials
 * procedure, with a fallback to a two-argument form that has no duration. They can be serialized
 * to a small XML document, and the static readers parse its fields back.
 */
package wcds.dbi.plugins.loginserver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public final class CACCredentials {
    private static final Logger LOGGER = Logger.getLogger(CACCredentials.class.getName());
    /**
     * Computed at class load from the cac_session_expiration property; the property-name constant
     * declared below is a compile-time constant, so reading it here works even though it is
     * declared later.
     */
    private static final long SESSION_EXPIRATION_PERIOD_MILLIS = getSessionExpirationMillisProperty(); // 1 hr default
    /**
     * Also serves as the fallback when a credentials duration cannot be parsed.
     */
    private static final long SERVICE_EXPIRATION_PERIOD_MINUTES = getServiceExpirationMinutesProperty(); //Default to 1 hour

    private static final String CAC_SESSION_EXPIRATION_MILLIS_PROPERTY = "cac_session_expiration";
    private static final String SERVICE_EXPIRATION_MINUTES_PROPERTY = "service_credentials_expiration_minutes";

    /**
     * Maps session key to user id; finding a key here is what makes getUserid treat a password as
     * a CAC session.
     */
    private static final Map<String, String> SESSION_HASH = new HashMap<>();
    /**
     * Maps session key to absolute expiry time in epoch milliseconds; guarded by the same lock as
     * SESSION_HASH.
     */
    private static final Map<String, Long> SESSION_EXPIRATION_MILLIS = new HashMap<>();
    private static final Lock SESSION_EXPIRATION_LOCK = new ReentrantLock();

    // element names of the service credentials XML document
    private static final String SERVICE_CREDENTIALS_XML_ROOT = "service-credentials";
    private static final String SERVICE_CREDENTIALS_XML_USERNAME = "username";
    private static final String SERVICE_CREDENTIALS_XML_P = "password";
    private static final String SERVICE_CREDENTIALS_XML_DURATION = "expiration-duration-minutes";
    private static final String SERVICE_CREDENTIALS_XML_SERVER_DATE = "server-date";

    private CACCredentials() {
        throw new AssertionError("Utilitity class");
    }

    /**
     * Falls back to one hour (3,600,000 ms) when the property is absent or not a valid long; for
     * example "abc" throws NumberFormatException, which is logged, and the default is kept.
     */
    private static long getSessionExpirationMillisProperty() {
        long expiration = TimeUnit.HOURS.toMillis(1L);
        try {
            expiration = Long.parseLong(System.getProperty(
                    CAC_SESSION_EXPIRATION_MILLIS_PROPERTY, Long.toString(expiration)));

        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Invalid property option:" + e.getMessage(), e);
        }
        return expiration;
    }

    /**
     * Parsed with Integer.parseInt, so a value outside int range, such as 3000000000, fails and
     * leaves the 60-minute default in place.
     */
    private static long getServiceExpirationMinutesProperty() {
        long expiration = TimeUnit.HOURS.toMinutes(1L);
        try {
            expiration = Integer.parseInt(System.getProperty(
                    SERVICE_EXPIRATION_MINUTES_PROPERTY, Long.toString(expiration)));

        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Invalid property option:" + e.getMessage(), e);
        }
        return expiration;
    }

    /**
     * Adding an existing key replaces its user id and restarts its expiry; with the default
     * period, a key added at time t expires at t + 3,600,000 ms.
     */
    public static void addUserKey(String userId, String sessionKey) {
        try {
            SESSION_EXPIRATION_LOCK.lock();
            Date currentDate = new Date();
            SESSION_HASH.put(sessionKey, userId);
            SESSION_EXPIRATION_MILLIS.put(sessionKey, currentDate.getTime() + SESSION_EXPIRATION_PERIOD_MILLIS);
        } finally {
            SESSION_EXPIRATION_LOCK.unlock();
        }
    }

    /**
     * Returns null for an unknown key or one already removed after expiry, which callers treat as
     * not a CAC session.
     */
    public static String getUserid(String sessionKey){
        try {
            SESSION_EXPIRATION_LOCK.lock();
            return SESSION_HASH.get(sessionKey);
        } finally {
            SESSION_EXPIRATION_LOCK.unlock();
        }
    }

    /**
     * @param conn
     * @return {username,password,expiration-duration}
     */
    public static String [] getServiceCredentials(Connection conn){
        String [] retval = null;

        // Any SQLException from this three-argument call, including one raised when the procedure
        // lacks the third parameter, triggers the two-argument fallback; null is returned only if
        // the fallback also fails.
        String procedure = "begin cwms_sec.get_service_credentials(?,?,?); end;";
        try (CallableStatement callStmt = conn.prepareCall(procedure)) {
            callStmt.registerOutParameter(1, Types.VARCHAR);
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.registerOutParameter(3, Types.VARCHAR);
            callStmt.execute();
            retval = new String [3];
            retval[0] = callStmt.getString(1);
            retval[1] = callStmt.getString(2);
            retval[2] = callStmt.getString(3);
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Unable to get service credentials with duration, trying older procedure without duration", e);
            try {
                retval = fallbackServiceCredentialsRetrieval(conn);
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "Unable to retrieve service credentials", ex);
            }
        }

        return retval;
    }

    /**
     * Fall back method of retrieving username and password if a 3rd parameter is not available from the DB.
     * The duration entry is left empty.
     */
    private static String[] fallbackServiceCredentialsRetrieval(Connection conn) throws SQLException {
        String [] retval = new String[3];
        String procedure = "begin cwms_sec.get_service_credentials(?,?); end;";
        try (CallableStatement callStmt = conn.prepareCall(procedure)) {
            callStmt.registerOutParameter(1, Types.VARCHAR);
            callStmt.registerOutParameter(2, Types.VARCHAR);
            callStmt.execute();
            retval[0] = callStmt.getString(1);
            retval[1] = callStmt.getString(2);
            retval[2] = "";
        }
        return retval;
    }

    /**
     * Borrows a connection from LoginServlet and closes it afterwards; returns null when no
     * connection is available or both procedure calls fail.
     */
    public static String[] getServiceCredentials() {
        String[] retval = null;
        Connection conn = LoginServlet.getDBConnection();
        if (conn != null) {
            try {
                retval = getServiceCredentials(conn);
            } finally {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "Error closing connection", e);
                }
            }
        } else {
            LOGGER.severe("Fatal Error in getting database connection");
        }
        return retval;
    }

    /**
     * Despite its name, each pass only removes expired sessions and then sleeps ten seconds. An
     * interrupt during the sleep sets the flag again so the while check ends the loop; a
     * RuntimeException escapes the inner try and ends the loop for good.
     */
    public static void updateServicePasswordAndRemoveExpiredKeyLoop() {
        try {
            Thread.currentThread().setName("CAC Session Handler ");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    removeExpiredSessions();
                    Thread.sleep(TimeUnit.SECONDS.toMillis(10));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.FINE, "Session expiration thread interrupted", e);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Fatal error in session expiration cleanup routine.", e);
        }
    }

    /**
     * Collects expired keys first and removes them afterwards, since removing while iterating the
     * keySet would throw ConcurrentModificationException. The comparison is strict, so a key whose
     * expiry equals the current time survives this pass; with the ten-second cycle, a key can
     * outlive its expiry by about ten seconds.
     */
    private static void removeExpiredSessions() {
        try {
            SESSION_EXPIRATION_LOCK.lock();
            Date currentDate = new Date();
            Set<String> sessionKeysToRemove = new HashSet<>();
            for (String sessionKey : SESSION_EXPIRATION_MILLIS.keySet()) {
                if (currentDate.getTime() > SESSION_EXPIRATION_MILLIS.get(sessionKey)) {
                    sessionKeysToRemove.add(sessionKey);
                }
            }
            // Removing from both maps stops a stale key from resolving in getUserid.
            sessionKeysToRemove.forEach(SESSION_EXPIRATION_MILLIS::remove);
            sessionKeysToRemove.forEach(SESSION_HASH::remove);
        } finally {
            SESSION_EXPIRATION_LOCK.unlock();
        }
    }

    /**
     * Removes the key from SESSION_HASH at once, so getUserid stops recognizing it; its
     * SESSION_EXPIRATION_MILLIS entry stays until removeExpiredSessions drops it after expiry. The
     * lock is held across the database call, so session lookups and additions wait for the
     * procedure to finish, and database failures are only logged.
     */
    public static void removeUserKey(String sessionKey){
        try {
            SESSION_EXPIRATION_LOCK.lock();
            SESSION_HASH.remove(sessionKey);
            Connection conn = LoginServlet.getDBConnection();
            if (conn != null) {
                String procedure = "begin cwms_sec.remove_session_key(?); end;";
                try (CallableStatement callStmt = conn.prepareCall(procedure)) {
                    callStmt.setString(1, sessionKey);
                    callStmt.execute();
                } catch (SQLException e) {
                    LOGGER.warning(e.getMessage());
                    LOGGER.log(Level.FINE, "Unable to remove session key", e);
                } finally {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, "Error closing connection from removing session key", e);
                    }
                }
            } else {
                LOGGER.severe("Fatal Error in getting database connection");
            }
        } finally {
            SESSION_EXPIRATION_LOCK.unlock();
        }
    }

    /**
     * Builds a service-credentials root with username, password, expiration-duration-minutes and
     * server-date children in that order. server-date is this server's current time in
     * ISO_DATE_TIME form with zone, and the duration is empty when the fallback procedure was
     * used. Returns null when the credentials could not be read.
     */
    public static String getServiceCredentialsXml(final Connection conn) throws IOException {
        String retval = null;
        String [] creds = getServiceCredentials(conn);
        if (creds != null) {
            Document doc = new Document(new Element(SERVICE_CREDENTIALS_XML_ROOT));
            Element rootElement = doc.getRootElement();

            Element username = new Element(SERVICE_CREDENTIALS_XML_USERNAME);
            Element password = new Element(SERVICE_CREDENTIALS_XML_P);
            Element duration = new Element(SERVICE_CREDENTIALS_XML_DURATION);
            Element serverDate = new Element(SERVICE_CREDENTIALS_XML_SERVER_DATE);

            username.setText(creds[0]);
            password.setText(creds[1]);
            duration.setText(creds[2]);
            serverDate.setText(ZonedDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));

            rootElement.addContent(username);
            rootElement.addContent(password);
            rootElement.addContent(duration);
            rootElement.addContent(serverDate);

            XMLOutputter xmlOutput = new XMLOutputter();

            StringWriter writer = new StringWriter();
            xmlOutput.output(doc, writer);
            writer.flush();
            retval = writer.toString();
        }
        return retval;
    }

    public static String getServiceCredentialsUser(String credentials) throws IOException {
        return readServiceCredentialsElement(credentials, SERVICE_CREDENTIALS_XML_USERNAME);
    }

    public static String getServiceCredentialsPassword(String credentials) throws IOException {
        return readServiceCredentialsElement(credentials, SERVICE_CREDENTIALS_XML_P);
    }

    /**
     * The service_credentials_expiration_minutes system property, when set, overrides the duration in the credentials.
     */
    public static Duration getServiceCredentialsDuration(String credentials) throws IOException {
        // The XML is parsed even when the property override is set. A property value of "30" gives
        // 30 minutes; a non-numeric value throws NumberFormatException out of this method instead
        // of falling back.
        String credentialsDuration = readServiceCredentialsElement(credentials, SERVICE_CREDENTIALS_XML_DURATION);
        return Optional.ofNullable(System.getProperty(SERVICE_EXPIRATION_MINUTES_PROPERTY))
                .map(Long::parseLong)
                .map(Duration::ofMinutes)
                .orElseGet(() -> parseCredentialsDuration(credentialsDuration));
    }

    /**
     * Tries ISO-8601 first, then plain minutes, then the configured default: "PT90M" and "90" both
     * yield 90 minutes, while the empty text left by the fallback procedure fails both parses and
     * yields SERVICE_EXPIRATION_PERIOD_MINUTES.
     */
    private static Duration parseCredentialsDuration(String duration) {
        Duration retval;
        String msg;
        try {
            retval = Duration.parse(duration);
        } catch (DateTimeParseException e) {
            msg = "Unable to parse service credentials expiration duration in ISO8601 format. Attempting to parse as Long minutes";
            // Logs the stack trace only at FINE; otherwise it logs a one-line warning.
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, msg, e);
            } else {
                LOGGER.log(Level.WARNING, msg);
            }
            try {
                retval = Duration.ofMinutes(Long.parseLong(duration));
            } catch (NumberFormatException ex) {
                msg = "Unable to parse service credentials expiration duration as Long minutes. Falling back on default: "
                        + SERVICE_EXPIRATION_PERIOD_MINUTES + " minutes";
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, msg, e);
                } else {
                    LOGGER.log(Level.WARNING, msg);
                }
                retval = Duration.ofMinutes(SERVICE_EXPIRATION_PERIOD_MINUTES);
            }
        }
        return retval;
    }

    public static ZonedDateTime getServiceCredentialsServerDate(String credentials) throws IOException {
        // A missing server-date element reads as the empty string, which ZonedDateTime.parse
        // rejects with an unchecked DateTimeParseException.
        String date = readServiceCredentialsElement(credentials, SERVICE_CREDENTIALS_XML_SERVER_DATE);
        return ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME);
    }

    /**
     * @return the text of the given child of the root element, or an empty string if it is missing
     */
    private static String readServiceCredentialsElement(String credentials, String element) throws IOException {
        try {
            SAXBuilder builder = new SAXBuilder();
            // With this feature set, the parser rejects any document containing a DOCTYPE
            // declaration, and that failure surfaces as an IOException.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Each reader call parses the whole string again; a malformed document raises
            // JDOMException, which is rethrown below as IOException.
            Document document = builder.build(new StringReader(credentials));
            Element child = document.getRootElement().getChild(element);
            return Optional.ofNullable(child)
                    .map(Element::getText)
                    .orElse("");
        } catch (JDOMException e) {
            throw new IOException(e);
        }
    }
}
