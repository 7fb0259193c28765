/*
 * Authenticates login-server users against the database by opening a connection with each
 * request's own user name and password and reading that user's permission string for the office
 * named in DbiProperties. authenticateUser builds a per-request factory, runs
 * authenticateAgainstDb, and always disposes of the factory afterwards. A permission string with
 * content becomes a PasswordEntry that is cached by user name, and its application login session
 * is recorded. logout builds a fresh factory from the same request, closes that recorded session,
 * and then closes the pool's data source. Cache writes and failure counting synchronize on this
 * instance.
 */
package wcds.dbi.plugins.loginserver;

import hec.data.authorization.UserGroupList;
import hec.data.session.SessionInfo;
import hec.db.ConnectionFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;
import hec.db.DbIoException;
import hec.db.DbPluginNotFoundException;
import hec.db.InvalidDbConnectionException;
import hec.db.SecurityDao;
import hec.db.cwms.CwmsSecurityDao;
import hec.security.AuthenticationServiceDefinition;
import hec.security.AuthenticationServiceException;
import hec.security.AuthenticationType;
import hec.security.BaseAuthenticationService;
import hec.security.PasswordEntry;
import hec.security.UserAuthenticationRequest;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;
import usace.cwms.db.dao.util.connection.CwmsDbConnectionPool;

import wcds.dbi.DbiProperties;
import wcds.dbi.IDatabaseClient;
import wcds.dbi.OracleDataAccessFactory;
import wcds.lang.WcdsProperties;

/**
 * Login-server authentication backed by the database: a non-empty permission string for the
 * configured office means the user is authenticated. Cache reads and writes and failure counting
 * use this instance's lock.
 */
public class OracleAuthenticationService extends BaseAuthenticationService {

    /**
     * Increased under the instance lock both when authenticateUser catches an exception and when
     * handleAuthenticationFailure runs; nothing here resets it.
     */
    protected int _loginFailureCount = 0;
    /**
     * Keyed by user name; filled by successful logins and addPasswordEntry, and read by
     * getPasswordEntry and getUserFullName, all while holding this instance's lock.
     */
    protected Map<String, PasswordEntry> _peCache = new HashMap<>();
    private static final Logger LOGGER
            = Logger.getLogger(OracleAuthenticationService.class.getName());
    
    private String _dbiRmiUrl;
    /**
     * Built lazily by getDatabaseUrlOffice and kept once both properties are present.
     */
    private DatabaseUrlOffice _databaseUrlOffice;
    /**
     * The most recent session from any request's login or logout, so with concurrent users it
     * reflects whichever call finished last.
     */
    private SessionInfo _sessionInfo;
    /** The session recorded for each login request until its logout. */
    private final Map<UserAuthenticationRequest, SessionInfo> _requestSessions = new ConcurrentHashMap<>();

    public OracleAuthenticationService() {
        super( AuthenticationType.OracleAuthentication );  
    }

    /**
     * Lets subclasses reuse the database flow under another authentication type.
     */
    protected OracleAuthenticationService(AuthenticationType at) {
        super(at);
    }

    @Override
    public void initializeService(AuthenticationServiceDefinition authenticationServiceDefinition) throws AuthenticationServiceException {

        _dbiRmiUrl = null;

        WcdsProperties.load();

        // value might be null, default to other value
        _dbiRmiUrl = System.getProperty("cwms.dbi.server");
        // Only null falls back, so an empty cwms.dbi.server value is kept and is neither replaced
        // by dbi.server nor logged.
        if (_dbiRmiUrl == null) {
            _dbiRmiUrl = System.getProperty("dbi.server");
        }

        if (_dbiRmiUrl != null && !_dbiRmiUrl.isEmpty()) {
            LOGGER.log(Level.CONFIG, "Found property dbi.server= {0}", _dbiRmiUrl);
        }
    }

    /**
     * Get database URL and office from the properties cwms.dbi.ConnectUsingUrl
     * and cwms.dbi.OfficeId. Both must be set, otherwise null is returned.
     * 
     * @return the cached database URL and office, or null
     */
    protected DatabaseUrlOffice getDatabaseUrlOffice() {
        // While either property is missing the field stays null, so later calls check the
        // properties again instead of caching the absence.
        if (_databaseUrlOffice != null) {
            return _databaseUrlOffice;
        }

        if (DbiProperties.getProperty("cwms.dbi.ConnectUsingUrl") != null &&
            DbiProperties.getProperty("cwms.dbi.OfficeId") != null ) {
            _databaseUrlOffice = new DatabaseUrlOffice();
            _databaseUrlOffice.setDatabaseUrl(DbiProperties.getProperty("cwms.dbi.ConnectUsingUrl"));
            _databaseUrlOffice.setOfficeId(DbiProperties.getProperty("cwms.dbi.OfficeId"));
        }

        return _databaseUrlOffice;
    }

    protected SecurityDao getSecurityDao(OracleDataAccessFactory dataAccessFactory) throws DbIoException {
        try {
            // A connection failure is rewrapped so callers only deal with DbIoException from this
            // step.
            return dataAccessFactory.getDao(SecurityDao.class,dataAccessFactory.getPooledConnection());
        } catch (DbConnectionException ex) {
            throw new DbIoException(ex);
        }
    }

    /**
     * not supported
     */
    @Override
    public List<String> getAvailableLogins(String officeID) throws RemoteException {
        throw new UnsupportedOperationException("Not currently supported");
    }

   /**
    * Keeps the separator: for "abc|xyz", ind is 3 and the result is "|xyz". Input with no '|'
    * gives ind -1, and substring(-1) throws StringIndexOutOfBoundsException.
    */
   protected String getPermissionString(String permission) {
       int ind = permission.indexOf('|');
       return  permission.substring(ind);
   }


    /**
     * not supported
     */
    @Override
    public List<PasswordEntry> getPasswordEntries(String officeId) throws RemoteException {
        throw new UnsupportedOperationException("Not currently supported");
    }

    @Override
    public synchronized PasswordEntry getPasswordEntry(String username) {
        // Returns null for any user without a successful login or an added entry.
        return _peCache.get(username);
    }

    @Override
    public int getLoginFailureCount() {
        return _loginFailureCount;
    }

    @Override
    public int addPasswordEntry(PasswordEntry pe, String officeID) throws RemoteException {
        synchronized (this) {
            // An entry with the same user name replaces the earlier one, and 0 is returned whether
            // or not one existed.
            _peCache.put(pe.getUserName() , pe);
        }
        return 0;
    }

    @Override
    public PasswordEntry deletePasswordEntry(PasswordEntry pe) throws RemoteException {

        synchronized (this) {
            // Removes by user name only and returns the given entry even if nothing was cached.
            _peCache.remove(pe.getUserName());
        }
        return pe;
    }

    /**
     * not supported
     */
    @Override
    public boolean lockUser(String userName) {
        throw new UnsupportedOperationException("Not currently supported");
    }

    /**
     * not supported
     */
    @Override
    public boolean unlockUser(String userName) {
        throw new UnsupportedOperationException("Not currently supported");
    }

    @Override
    public int updatePasswordEntry(PasswordEntry updatedEntry, String officeID) {
        return 0;
    }

    /**
     * not supported
     */
    @Override
    public void reload() {
        throw new UnsupportedOperationException("Not currently supported");
    }

    @Override
    public synchronized String getUserFullName(String userId) {

        // Both lookups run under the same lock, so the entry cannot be removed between the check
        // and the read.
        if (_peCache.get(userId) != null) {
            return _peCache.get(userId).getUserFullName();
        }
        return null;
    }

    /**
     * not supported
     */
    @Override
    public boolean changePassword(String userName, String newPassword) {
        throw new UnsupportedOperationException("Not currently supported");
    }

   /**
    * This is called by the login server.
    * Calls {@link #authenticateAgainstDb(UserAuthenticationRequest, OracleDataAccessFactory)}
    *       and handles the exceptions.
    * Makes sure {@link #closeAndRemoveDataAccessFactory(OracleDataAccessFactory)}
    *  gets called.
    */
    @Override
    final public PasswordEntry authenticateUser(UserAuthenticationRequest authenticationRequest)
            throws AuthenticationServiceException {
       
        // Cleared first so any exception below leaves the request unauthenticated.
        authenticationRequest.setAuthenticated(false);
        OracleDataAccessFactory dataAccessFactory = null;
        try {
            // A missing URL or office makes getDatabaseUrlOffice return null, and the resulting
            // NullPointerException is caught below as a RuntimeException and counted as a failure.
            dataAccessFactory = getDataAccessFactory(authenticationRequest);
            return authenticateAgainstDb(authenticationRequest, dataAccessFactory);

        } catch (RuntimeException | DbIoException | DbConnectionException |
                 DbPluginNotFoundException e) {

            synchronized (this) {
                _loginFailureCount++;
            }
            // Every listed failure, including runtime ones such as a bad permission string,
            // reaches the caller as one AuthenticationServiceException.
            throw new AuthenticationServiceException("Oracle authentication failed", e);
        } finally {
            // Runs on success as well, so each login's factory is closed and removed before
            // returning; logout later builds its own.
            closeAndRemoveDataAccessFactory(dataAccessFactory);
        }
    }

    /**
     * This is just broken out to put in the try catch
     * @param authenticationRequest
     * @param dataAccessFactory
     * @return the password entry built from the user's permissions
     * @throws DbConnectionException 
     */
    PasswordEntry authenticateAgainstDb(UserAuthenticationRequest authenticationRequest,
                                      OracleDataAccessFactory dataAccessFactory)
            throws DbIoException, DbConnectionException {

        String userName = authenticationRequest.getUserName();
        String password = authenticationRequest.getPassword();

        DatabaseUrlOffice databaseUrlOffice = getDatabaseUrlOffice();

        SecurityDao dao = getSecurityDao(dataAccessFactory);
        // The DAO runs on a connection opened with the requesting user's credentials, so it
        // returns that user's permissions for the configured office.
        String line = dao.getCwmsPermissions( databaseUrlOffice.getOfficeId() );
        line = getPermissionString(line);    

        // An empty string counts as not authenticated, the same as null.
        boolean authenticated = (line != null && !line.isEmpty());
        PasswordEntry pe;
        if (authenticated) {
            pe = PasswordEntry.parseLine(line);
            // parseLine builds the entry from the permission text only, so the request's password
            // and user name are set on it afterwards.
            pe.setPassword(password);
            pe.setUserName(userName);
            handleAuthenticationSuccess(authenticationRequest, dataAccessFactory, pe);
        } else {
            pe = handleAuthenticationFailure(userName);
        }

        authenticationRequest.setPasswordEntry(pe);
        return pe;
    }

    final void handleAuthenticationSuccess(UserAuthenticationRequest authenticationRequest,
                                           OracleDataAccessFactory dataAccessFactory,
                                           PasswordEntry pe) throws DbConnectionException, DbIoException {

        // The request is marked authenticated and cached before the login is recorded. If
        // recording it throws, authenticateUser still counts a failure and throws, but the flag
        // and cache entry remain.
        authenticationRequest.setAuthenticated(true);
        synchronized (this) {
            _peCache.put(authenticationRequest.getUserName(), pe);
        }

        // The entry's EDIPI is what identifies the user to the application-login call.
        updateLastUserLogin(dataAccessFactory,
                            authenticationRequest, pe.getEdipi());
        DatabaseUrlOffice databaseUrlOffice = getDatabaseUrlOffice();
        // Gives the caller the database URL the user was checked against.
        authenticationRequest.setDatabaseUrl(databaseUrlOffice.getDatabaseUrl()); 
    }

    final PasswordEntry handleAuthenticationFailure(String userName) {
        boolean commentedOut = false;
        // The request's authenticated flag stays false, as set in authenticateUser, and this entry
        // is not cached.
        PasswordEntry pe = new PasswordEntry(userName, commentedOut);

        synchronized (this) {
            _loginFailureCount++;
        }
        return pe;
    }

    private void updateLastUserLogin(OracleDataAccessFactory dataAccessFactory,
                                     UserAuthenticationRequest authenticationRequest,
                                     long edipi) throws DbConnectionException, DbIoException {

        // records the application login and keeps the resulting session
        CwmsSecurityDao dao = dataAccessFactory.getDao(CwmsSecurityDao.class );
        // The DAO is fetched without a connection, so the pooled connection is passed in
        // explicitly and closed in the finally block.
        Connection pooledConnection =  dataAccessFactory.getPooledConnection();
        try {
            IDatabaseClient databaseClient = dataAccessFactory.getDatabaseClient();
            String userOfficeId = databaseClient.getConnectionLoginInfo().getUserOfficeId();
            // Replaces any earlier session for getSessionInfo; logout closes the request's own session.
            SessionInfo sessionInfo = dao.setApplicationLogin(pooledConnection, edipi,
                                               authenticationRequest.getApplicationName(),
                                               authenticationRequest.getHostName(),
                                               authenticationRequest.getLoginServerUrl(),
                                               userOfficeId);
            // Keyed by the request object, so logout finds this session only when given the same
            // or an equal request.
            _requestSessions.put(authenticationRequest, sessionInfo);
            _sessionInfo = sessionInfo;
        } finally {
            dataAccessFactory.closeConnection(pooledConnection,true );
        }
    }

    /**
     * not supported
     */
    @Override
    public boolean isBackendUserDefined(String userName) {
        throw new UnsupportedOperationException("Not currently supported");
    }

    /**
     * not supported
     */
    @Override
    public UserGroupList getUserGroupList(String username) {
        throw new UnsupportedOperationException("Not currently supported");
    }

   /**
    * Removes the connection from the pool and sets the application logout.
    * @param authenticationRequest 
    */
    @Override
    public void logout(UserAuthenticationRequest authenticationRequest) {
        // The base class logout runs first, before any database work here.
        super.logout(authenticationRequest);
        OracleDataAccessFactory dataAccessFactory = null;
        try {

            // The factory uses the request's credentials, so logout needs the same user name and
            // password as the login.
            dataAccessFactory = getDataAccessFactory(authenticationRequest);
            CwmsSecurityDao dao = dataAccessFactory.getDao(CwmsSecurityDao.class );
            Connection pooledConnection =  dataAccessFactory.getPooledConnection();
            // Removed before the database call, so the entry is gone even if closing the session
            // fails.
            SessionInfo sessionInfo = _requestSessions.remove(authenticationRequest);
            try {
              // Must run before the pool's data source is closed below, while the connection can
              // still reach the database. A request with no recorded login has no session to close.
              if (sessionInfo != null) {
                  // _sessionInfo is overwritten with the logout result, and it stays unchanged
                  // when the request had no session.
                  _sessionInfo = dao.setApplicationLogout(pooledConnection,
                      sessionInfo.getUuid());
              }
            } finally {
                dataAccessFactory.closeConnection(pooledConnection,true );
            }
            
            // JDBC/oracle connection pool
            // don't call this until you are done with DB 
           CwmsDbConnectionPool.getInstance().closeDataSource(dataAccessFactory.getDatabaseClient().getConnectionLoginInfo());

        } catch (DbConnectionException | DbIoException |
                 DbPluginNotFoundException e) {
            // Failures are logged, not thrown, so logout always returns normally for these
            // exceptions.
            LOGGER.log(Level.SEVERE, "Error setting last user login date.", e);
        } catch (SQLException ex) {
           LOGGER.log(Level.SEVERE, "Error closing Oracle Connection Pool", ex);
        } finally {
            // remove DbConnection from hec.ConnectionFactory
            this.closeAndRemoveDataAccessFactory(dataAccessFactory);
        }       
    }

    private void closeAndRemoveDataAccessFactory(OracleDataAccessFactory dataAccessFactory) {
        // Null arrives when getDataAccessFactory failed before returning a factory.
        if (dataAccessFactory != null) {
            dataAccessFactory.close();
            try {
                // The factory is closed first and then dropped from the shared ConnectionFactory
                // map, so later requests for the same connection do not reuse it; an invalid
                // connection is only logged.
                ConnectionFactory.removeInstance(dataAccessFactory.getDbConnection());
            } catch (InvalidDbConnectionException e) {
                LOGGER.log(Level.WARNING, "Error removing invalid DBConnection from ConnectionFactory map", e);
            }
        }
    }


   /**
    * Create a new data access factory connected to the database
    * @param authenticationRequest
    * @return the new data access factory
    * @throws DbPluginNotFoundException 
    */
    private OracleDataAccessFactory getDataAccessFactory(UserAuthenticationRequest authenticationRequest ) throws DbPluginNotFoundException {
        ConnectionLoginInfo ci = buildConnectionLoginInfo( authenticationRequest);
        DatabaseUrlOffice databaseUrlOffice = getDatabaseUrlOffice();
        // Selects the database plugin by this name. ConnectionFactory.newInstance must return an
        // OracleDataAccessFactory, or the cast below throws ClassCastException.
        DbConnection dbConnection = new DbConnection("db-oracle"); // for cwms
        dbConnection.setDatabaseUrl(databaseUrlOffice.getDatabaseUrl()); 
        dbConnection.setSessionOfficeId(databaseUrlOffice.getOfficeId());
        dbConnection.setUserName(authenticationRequest.getUserName());
        // Both flags are off, so no interactive security login is shown; the credentials come only
        // from the request.
        dbConnection.setShowSecurityLogin(false);
        dbConnection.setAlwaysShowSecurityLogin(false);
        OracleDataAccessFactory dataAccessFactory = (OracleDataAccessFactory)ConnectionFactory.newInstance(dbConnection);
        // Replaces the client's login info so every connection from this factory authenticates as
        // the requesting user.
        dataAccessFactory.getDatabaseClient().setConnectionLoginInfo(ci);
        return dataAccessFactory;
    }
 
    /**
     * builds connection info
     * @param authenticationRequest
     * @return the connection login info
     */
    ConnectionLoginInfo buildConnectionLoginInfo( UserAuthenticationRequest authenticationRequest ) {

        String userName = authenticationRequest.getUserName();
        String password = authenticationRequest.getPassword();
        DatabaseUrlOffice databaseUrlOffice = getDatabaseUrlOffice();
        // URL and office come from the cached properties and the user name and password from the
        // request; this throws NullPointerException when the properties are not both set.
        return new ConnectionLoginInfoImpl(databaseUrlOffice.getDatabaseUrl(), 
                                                       userName, password, 
                                                       databaseUrlOffice.getOfficeId());
    }   

    @Override
    public Optional<SessionInfo> getSessionInfo() {
        // Empty until the first successful login.
        return Optional.ofNullable( _sessionInfo);
    }

    /**
     * Holder for the two configuration values read in getDatabaseUrlOffice.
     */
    static class DatabaseUrlOffice {
        private String _databaseUrl;
        private String _officeId;

        public String getDatabaseUrl() {
            return _databaseUrl;
        }

        public void setDatabaseUrl(String databaseUrl) {
            _databaseUrl = databaseUrl;
        }

        public String getOfficeId() {
            return _officeId;
        }

        public void setOfficeId(String officeId) {
            _officeId = officeId;
        }
    }
}
