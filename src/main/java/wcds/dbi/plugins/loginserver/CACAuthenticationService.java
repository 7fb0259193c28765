/*
 * Authenticates users whose login password may be a CAC session key, building on the Oracle
 * authentication flow of its superclass. Initialization starts two background tasks on a static
 * pool of two daemon threads: the CACCredentials session-expiry loop and a credential server. When
 * a request's password is a session key known to CACCredentials, the database connection uses the
 * service account credentials and carries that key; otherwise the password is passed straight to
 * the database. Authentication then succeeds only if the office's permission list has an entry for
 * the user, and logout drops the session key.
 */
package wcds.dbi.plugins.loginserver;

import hec.db.DbConnectionException;
import hec.db.DbIoException;
import hec.security.AuthenticationServiceDefinition;
import hec.security.AuthenticationServiceException;
import hec.security.AuthenticationType;
import hec.security.EncryptedPayload;
import hec.security.PasswordEntry;
import hec.security.PasswordGenerator;
import hec.security.UserAuthenticationRequest;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import rma.util.RMAIO;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;

import wcds.dbi.OracleDataAccessFactory;

public class CACAuthenticationService extends OracleAuthenticationService {
    private static final Logger LOGGER = Logger.getLogger(CACAuthenticationService.class.getName());
    private static final Pattern PERMISSION_ENTRY_DELIMITER = Pattern.compile("\\|"); // need to escape as regex is not literal

    public CACAuthenticationService() {
        super(AuthenticationType.CACAuthentication);
    }

    @Override
    public void initializeService(AuthenticationServiceDefinition authenticationServiceDefinition)
            throws AuthenticationServiceException {
        super.initializeService(authenticationServiceDefinition);
        // The pool has exactly two threads and both tasks run until interrupted, so any further
        // task submitted to it waits in the queue.
        _executor.submit(CACCredentials::updateServicePasswordAndRemoveExpiredKeyLoop);
        _executor.submit(this::startCredentialServer);
    }

    private void startCredentialServer() {
        try {
            Thread.currentThread().setName("Jetty SSL/CAC Server");
            // The presence of cac.nossl, with any value, selects CACServer, which listens on a
            // plain ServerSocket; without it the Jetty SSL server is started.
            if (System.getProperty("cac.nossl") == null) {
                JettySSLServer.startSSLServer();
            } else {
                CACServer.startSSLServer();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread still sees it after this task
            // returns, for example during shutdownNow.
            Thread.currentThread().interrupt();
            LOGGER.log(Level.FINE, "Jetty SSL/CAC Server interrupted", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to start Jetty SSL/CAC Server", e);
        }
    }


    @Override
    protected ConnectionLoginInfo buildConnectionLoginInfo(UserAuthenticationRequest authenticationRequest) {
        OracleAuthenticationService.DatabaseUrlOffice databaseUrlOffice = getDatabaseUrlOffice();
        String userName = authenticationRequest.getUserName();
        String sessionKey = authenticationRequest.getPassword();
        ConnectionLoginInfo ci = null;
        if (CACCredentials.getUserid(sessionKey) != null) {
            // known CAC session key: connect with the service credentials
            String[] creds = CACCredentials.getServiceCredentials();
            if (creds != null) {
                String dbUser = creds[0];
                String dbPassword = creds[1];
                ci = new ConnectionLoginInfoImpl(databaseUrlOffice.getDatabaseUrl(), dbUser, dbPassword, databaseUrlOffice.getOfficeId(), sessionKey);
            }
        } else {
            // otherwise the password is used directly as the database password
            ci = new ConnectionLoginInfoImpl(databaseUrlOffice.getDatabaseUrl(), userName, sessionKey, databaseUrlOffice.getOfficeId(), null);
        }
        return ci;
    }

    @Override
    protected PasswordEntry authenticateAgainstDb(UserAuthenticationRequest authenticationRequest, OracleDataAccessFactory dataAccessFactory)
            throws DbIoException, DbConnectionException
    {

        OracleAuthenticationService.DatabaseUrlOffice databaseUrlOffice = getDatabaseUrlOffice();
        ConnectionLoginInfo ci = dataAccessFactory.getDatabaseClient().getConnectionLoginInfo();
        List<String> lines = getSecurityDao(dataAccessFactory).getCwmsPermissions(databaseUrlOffice.getOfficeId(), true);
        String userName = authenticationRequest.getUserName();
        String line = findPermissionsForUser(userName, lines)
                .map(this::getPermissionString)
                .orElseGet(String::new);

        PasswordEntry pe;
        boolean authenticated = !line.isEmpty();
        if (authenticated) {
            // Values parsed from the permission line are then overwritten: the password becomes
            // the session key, and the db user and password become those of the live connection.
            pe = PasswordEntry.parseLine(line);
            pe.setPassword(ci.getSessionKey());
            pe.setUserName(userName);
            pe.setDbUser(ci.getUser());
            pe.setDbPassword(ci.getPassword());
            handleAuthenticationSuccess(authenticationRequest, dataAccessFactory, pe);
        } else {
            pe = handleAuthenticationFailure(ci.getUser());
        }
        // The entry is attached to the request on both paths, so callers also see the failure
        // entry.
        authenticationRequest.setPasswordEntry(pe);
        return pe;
    }

    /**
     * findAny gives no guarantee which of several matching entries for one user is returned.
     */
    private Optional<String> findPermissionsForUser(String userName, List<String> lines) {
        return lines.stream()
                .filter(s -> entryMatchesUserName(userName, s))
                .findAny();
    }

    /**
     * Compares the second '|' field, ignoring case: for "a|JDoe|b" and user "jdoe" the split is
     * [a, JDoe, b] and split[1] matches; an entry with no '|' splits to one element and never
     * matches.
     */
    private boolean entryMatchesUserName(String userName, String entry) {
        boolean retval = false;
        String[] split = PERMISSION_ENTRY_DELIMITER.split(entry);
        if (split.length > 1) {
            retval = split[1].equalsIgnoreCase(userName);
        }
        return retval;
    }

    @Override
    public void logout(UserAuthenticationRequest authenticationRequest) {
        // The superclass logout runs first; the session key is then removed from the in-memory map
        // and from the database by CACCredentials.removeUserKey, which opens its own connection.
        super.logout(authenticationRequest);
        CACCredentials.removeUserKey(authenticationRequest.getPassword());
    }

    /**
     * Joins the service user and password as "user:password" before encrypting with the version
     * stamp; returns null when the credentials could not be read.
     */
    public byte[] getServiceUserCredentials() {
        String[] creds = CACCredentials.getServiceCredentials();
        if (creds != null) {
            String cred = creds[0] + ":" + creds[1];
            return PasswordGenerator.getEncryptedPassword(cred, RMAIO.getVersionStamp());
        } else {
            return null;
        }
    }

    /**
     * Opens its own connection, serializes the service credentials to XML and encrypts that text
     * for the given public key. Returns null when no connection is available or encryption fails;
     * an opened connection is closed in the finally block.
     */
    public EncryptedPayload<String> getServiceUserCredentials(PublicKey publicKey) {
        EncryptedPayload<String> ep = null;
        Connection conn = LoginServlet.getDBConnection();
        try {
            if (conn != null) {
                String cred = CACCredentials.getServiceCredentialsXml(conn);
                ep = new EncryptedPayload<>(publicKey, cred);
            }
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException ex) {
            LOGGER.log(Level.FINE, "Error with encrypted payload", ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "Error closing connection", e);
                }
            }
        }
        return ep;
    }

    public void shutdown() {
        LOGGER.log(Level.INFO, "Shutting down executor service for the CAC/Jetty SLL Server and session expiration threads");
        // shutdownNow interrupts both pool threads; because the pool is static, a later
        // initializeService on any instance can no longer submit to it and gets a
        // RejectedExecutionException.
        _executor.shutdownNow();
    }

    private static final ExecutorService _executor = Executors
            .newFixedThreadPool(2, CACAuthenticationService::newThread);

    /**
     * Daemon threads keep these endless loops from holding the JVM open at exit.
     */
    private static Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    }
}
