/*
 * Gives a client access to a remote DBI handler looked up over RMI, and to database connections
 * through a database client found under "dbi/oracle". Each action sent to the DBI is first added
 * to a callback list, registered under a server-issued handle, and submitted with this wrapper's
 * priority. After an RMI failure the wrapper reconnects, and queued actions can be sent again as
 * one batch. Security exceptions go to handleSecurityException, which logs in through a
 * DbiClientSecurity built by reflection and held in a static field shared by every wrapper in the
 * JVM. The stored login state then blocks later calls until it is cleared, and connection requests
 * fetch login details from the DBI whenever the database client holds none that are valid.
 */
package wcds.dbi.client;

import hec.callback.services.generic.ClientFactory;
import hec.callback.util.CallbackLookupUtil;
import hec.client.ClientApp;
import hec.db.DbConnectionException;
import hec.db.DbException;
import hec.lang.ClientAppCheck;
import hec.lang.ServerSecurityException;
import hec.lang.UserId;
import hec.msgsystem.ActionCallback;
import hec.rmi.Naming;
import hec.security.ApplicationPermissionCollection;
import hec.security.DefaultLoginSecurity;
import hec.security.KeyPairFactory;
import hec.security.LoginState;
import hec.security.UserProfile;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import rma.util.lookup.Lookups;

import usace.cwms.db.dao.util.connection.ConnectionInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;
import usace.cwms.db.dao.util.connection.CwmsDbConnectionPool;
import usace.cwms.db.dao.util.connection.EncryptedConnectionLoginInfoImpl;

import wcds.dbi.IDatabaseClient;
import wcds.dbi.RmiDbiHandler;
import wcds.lang.DssAction;
import wcds.lang.WcdsProperties;

/**
 * Client-side wrapper around the remote DBI handler. Database communications
 * are delegated to a database client looked up under "dbi/oracle", using the
 * login details obtained via the DBI.
 */
@SuppressWarnings({"java.io.Serializable", "rawtypes", "unchecked"})
public class RmiDbiWrapper implements java.io.Serializable, IDatabaseClient {

    /**
     * WCDS property name. URL of DBI server.
     */
    private static final String WCDS_DBI_SERVER = "cwms.dbi.server";
    /**
     * Authenticator name reported by a DBI that authenticates via an ACL file.
     */
    private static final String ACL_FILE = "AclFile";
    static final long serialVersionUID = -4575288990092993062L;
    // Created once per wrapper in the constructor; it keeps the connection login info, supplies
    // every connection, and its monitor serializes the credential check in getConnectionInternal.
    private IDatabaseClient _databaseClient;
    // Passed to every doAction call; the constructors that take no priority use 5.
    private int _priority = 5;
    /**
     * The actions are stored in a callback list so that they can be resent if
     * there is a communications error
     */
    private transient Vector _callBackList = new Vector();
    /**
     * Main remote object.
     */
    protected transient RmiDbiHandler _rdh = null;
    // Applied to the security object when it is loaded, or at once by setDefaultLoginServerUrl if
    // it already exists.
    protected String _defaultDbiLoginUrl = null;
    /**
     * Server to connect to.
     */
    private String _dbiUrl;
    // Instantiated by reflection in loadDbiClientSecurity, so the named class must have a public
    // constructor taking one String, which receives the DBI URL.
    protected String _dbClientSecurityClassName = "wcds.dbi.client.DbiClientSecurityImpl";
    // Static, so one security object serves every wrapper in the JVM; it is built with the URL of
    // whichever wrapper loads it first, and close() clears it so that the next load builds a new
    // one.
    private static DbiClientSecurity _dbiSecurity;
    // When false and no client application is present, handleSecurityException returns ERROR
    // without attempting a login; it also selects the ACL-only path in
    // getConnectionLoginInfoInternal.
    protected transient boolean _showSecurityLogin = false;
    // Null means no login recorded; any non-SUCCESS value makes sendToDbi, getOfficeId and
    // getDbiStatus return early until clearFailedLoginFlag or close resets it.
    protected transient LoginState _loginState = null;
    protected transient String _username;
    // Handed to the security object only when it is loaded, so changing it afterwards has no
    // effect on an existing instance.
    private boolean _asssignDefaultUserKey;
    // Only stored and returned here.
    private boolean _alwaysShowSecurityLogin;

    static {
        // Runs once at class initialization, ahead of every constructor and its System.getProperty
        // call.
        WcdsProperties.load();
    }

    /**
     * Uses the DBI URL from the cwms.dbi.server system property.
     */
    public RmiDbiWrapper() {
        // If the property is unset, _dbiUrl is null and connectToDbi later tries to obtain a URL
        // through a login, or throws.
        this(System.getProperty(WCDS_DBI_SERVER), 5);
    }

    /**
     * Uses the DBI URL from the cwms.dbi.server system property.
     */
    public RmiDbiWrapper(int priority) {
        this(System.getProperty(WCDS_DBI_SERVER), priority);
    }

    /**
     * @param dbiUrl
     */
    public RmiDbiWrapper(String dbiUrl) {
        this(dbiUrl, 5);
    }

    /**
     * Creates a RmiDbiWrapper.
     *
     * @param dbiUrl
     * @param priority
     */
    public RmiDbiWrapper(String dbiUrl, int priority) {
        _dbiUrl = dbiUrl;
        _priority = priority;
        // The database client is resolved here, so every connection call later in this class goes
        // to this one instance.
        _databaseClient = Lookups.forPath("dbi/oracle").lookup(DatabaseClientFactory.class).getDatabaseClient();
    }

    /**
     * Sets the URL of the RMI DBI.
     *
     * @param dbiUrl
     */
    public void setDbiUrl(String dbiUrl) {
        _dbiUrl = dbiUrl;
    }

    /**
     * @return URL of the RMI DBI.
     */
    public String getDbiUrl() {
        return _dbiUrl;
    }

    /**
     * @param username
     */
    public void setUserName(String username) {
        _username = username;
    }

    public String getUserName() {
        return _username;
    }

    // Any failure, including a failed connection attempt made on the way, is logged at FINE and
    // turned into a null return.
    public String getDatabaseUrl() {
        try {
            return getDbiDatabaseJdbcUrl();
        } catch (Exception e) {
            Logger logger = Logger.getLogger(RmiDbiWrapper.class.getName());
            if (logger.isLoggable(Level.FINE)) {
                logger.log( Level.FINE, "Error getting the DBI's Database URL", e);
            }
        }
        return null;
    }

    // Returns -1 only when the list is null, which is the case after deserialization because the
    // field is transient; otherwise it counts the actions held for possible retransmission.
    public int size() {
        if (_callBackList == null) {
            return -1;
        }

        return _callBackList.size();
    }

    // A RemoteException from isAlive drops the stale handle, so the next call that needs the DBI
    // connects afresh.
    public synchronized boolean isDbiConnected() {
        boolean tf = false;
        try {
            if (_rdh != null && (_rdh.isAlive())) {
                tf = true;
            }
        } catch (RemoteException re) {
            _rdh = null;
        }
        return tf;
    }

    // Connects without retransmitting queued actions; every connection failure is printed and
    // becomes a null return.
    public synchronized List getLoginServerUrls() throws DbConnectionException {
        try {
            if (_rdh == null) {
                connectToDbi(false);
            }

            if (_rdh == null) {
                System.out.println("Unable to connect to get the DBI Login Server URLS");
                return null;
            }

            return _rdh.getLoginServerUrlsRegisteredWith();
        } catch (java.rmi.RemoteException e) {
            System.out.println(e.getMessage());
        } catch (MalformedURLException e) {
            System.out.println(e.getMessage());
        } catch (NotBoundException e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    // Retransmission runs only after connectToDbi returns normally, so queued actions are never
    // resent on a failed connection.
    private void connectToDbi(boolean retransmit) throws MalformedURLException, RemoteException, NotBoundException, DbConnectionException {
        connectToDbi();

        if (retransmit) {
            retransmit();
        }
    }

    // A live handle short-circuits the call; otherwise RMI exceptions are wrapped, and the result
    // reflects whether a handle exists, because connectToDbi can return after a successful login
    // without having set one.
    public synchronized boolean reconnect(boolean retransmit) throws DbConnectionException {
        if (isDbiConnected()) {
            return true;
        }

        try {
            connectToDbi(retransmit);
        } catch (MalformedURLException e) {
            throw new DbConnectionException(e);
        } catch (RemoteException e) {
            throw new DbConnectionException(e);
        } catch (NotBoundException e) {
            throw new DbConnectionException(e);
        }

        return _rdh != null;
    }

    // Returns true only when the DBI accepts the action; false covers a failed login state, a
    // failed reconnect, or an error that was logged.
    public boolean sendToDbi(ActionCallback ac) throws DbConnectionException {
        if (_loginState != null) {
            if (!LoginState.SUCCESS.equals(_loginState)) {
                return false;
            }
        }
        // The list is transient, so it is null after deserialization and must be recreated here.
        if (_callBackList == null) {
            _callBackList = new Vector();
        }

        // Reconnecting with retransmit set flushes earlier queued actions before this one; if
        // reconnect throws, the exception propagates and ac is never queued.
        boolean retransmit = true;
        if (_rdh == null) {
            if (!reconnect(retransmit)) {
                // Queued without a send, so a later retransmit delivers it once the DBI is
                // reachable.
                _callBackList.addElement(ac);
                return false;
            }
        }

        try {
            // Added before any remote call, so an RMI failure below still leaves the action queued
            // for retransmit.
            _callBackList.addElement(ac);
            // The DBI issues the handle first, and the action is then registered with the callback
            // client factory under that handle before the handle is submitted.
            Serializable handle = _rdh.createActionCallbackHandle();
            ClientFactory<ActionCallback> clientFactory = (ClientFactory<ActionCallback>) CallbackLookupUtil.findInstance("hec/actioncallback", ClientFactory.class);
            clientFactory.getInstance(handle, ac, ActionCallback.class);
            List<Serializable> handleList = Arrays.asList(new Serializable[]{handle});
            // The DBI returns how many handles it accepted; here one handle is sent, so success
            // means doAction returned 1.
            boolean tf = (handleList.size() == _rdh.doAction(_priority, handleList));

            if (WcdsProperties.WCDS_DEBUG >= 6) {
                System.out.println("RmiDbiWrapper:sendToDbi() Sent " + ac + " to DBI");
            }
            return tf;

        } catch (ServerSecurityException e) {
            LoginState handleSecurityException = handleSecurityException(e);
            if (LoginState.SUCCESS.equals(handleSecurityException)) {
                // After a successful login the action leaves the queue and the whole send is tried
                // again. If the login did not succeed, the stored state makes the guard at the top
                // return false.
                _callBackList.removeElement(ac);
                return sendToDbi(ac);
            }
        } catch (java.rmi.RemoteException e) {

            // Levels 1 to 3 log a message only; level 4 and above also log the exception.
            if (WcdsProperties.WCDS_DEBUG >= 1 && WcdsProperties.WCDS_DEBUG < 4) // debug level 1
            {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.FINE, "RmiDbiWrapper:sendToDbi() Error processing action on DBI.");
            } else if (WcdsProperties.WCDS_DEBUG >= 4) {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.FINE, "RmiDbiWrapper:sendToDbi() Error processing action on DBI.", e);
            }

            try {
                // Reconnects without retransmitting; the action stays queued and the method falls
                // through to return false.
                connectToDbi();
            } catch (MalformedURLException e1) {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.FINE, "Error sending transaciton to DBI", e1);
            } catch (RemoteException e1) {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.FINE, "Error sending transaciton to DBI", e1);
            } catch (NotBoundException e1) {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.FINE, "Error sending transaciton to DBI", e1);
            }
        } catch (Throwable t) {
            // Any other throwable, for example from the callback factory lookup, is logged at FINE
            // and reported as false.
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.FINE, "Error sending transaciton to DBI", t);
        }
        return false;
    }

    // Batch send used by retransmit; unlike the single send it never reconnects and returns false
    // when no handle exists.
    private synchronized boolean sendToDbi(List<ActionCallback> actionCallbackList) throws DbConnectionException {

        if (_loginState != null) {
            if (!LoginState.SUCCESS.equals(_loginState)) {
                return false;
            }
        }

        if (_rdh == null || actionCallbackList == null) {
            return false;
        }

        if (_callBackList == null) {
            _callBackList = new Vector();
        }

        // Appended before sending, so after a successful send the actions remain in the queue
        // until removeActionCallback drops them, and after a failure the caller restores its own
        // snapshot.
        _callBackList.addAll(actionCallbackList);

        try {
            List<Serializable> handleList = new ArrayList<Serializable>(actionCallbackList.size());
            for (ActionCallback ac : actionCallbackList) {
                Serializable handle = _rdh.createActionCallbackHandle();
                ClientFactory<ActionCallback> clientFactory = (ClientFactory<ActionCallback>) CallbackLookupUtil.findInstance("hec/actioncallback", ClientFactory.class);
                clientFactory.getInstance(handle, ac, ActionCallback.class);
                handleList.add(handle);

            }
            // Example: 3 actions produce 3 handles; the batch succeeds only if doAction returns 3,
            // and a return of 2 gives false.
            boolean tf = (handleList.size() == _rdh.doAction(_priority, handleList));

            if (WcdsProperties.WCDS_DEBUG >= 6) {
                System.out.println("RmiDbiWrapper:sendToDbi() Sent action to DBI");
            }

            return tf;
        } catch (ServerSecurityException e) {
            // Only a successful login leads to the retry below; any other state ends the batch
            // with false.
            LoginState handleSecurityException = handleSecurityException(e);
            if (!LoginState.SUCCESS.equals(handleSecurityException)) {
                return false;
            }
            // we have succeeded

            List<Serializable> handleList = new ArrayList<Serializable>(actionCallbackList.size());
            // After the login, a fresh handle is created for every action and the whole batch is
            // sent once more.
            try {
                for (ActionCallback ac : actionCallbackList) {
                    Serializable handle = _rdh.createActionCallbackHandle();
                    ClientFactory<ActionCallback> clientFactory = (ClientFactory<ActionCallback>) CallbackLookupUtil.findInstance("hec/actioncallback", ClientFactory.class);
                    clientFactory.getInstance(handle, ac, ActionCallback.class);
                    handleList.add(handle);

                }

                return handleList.size() == _rdh.doAction(_priority, handleList);

            } catch (java.rmi.RemoteException e1) {
                if (WcdsProperties.WCDS_DEBUG >= 1) // debug level 1
                {
                    System.out.println("RmiDbiWrapper:sendToDbi() Error processing action on DBI.");
                }

                if (WcdsProperties.WCDS_DEBUG >= 4) {
                    System.out.println("Error is: " + e1);
                }

                // A reconnect failure becomes a DbConnectionException; a successful reconnect
                // still yields false, so retransmit restores the queue.
                try {
                    connectToDbi();
                } catch (MalformedURLException e2) {
                    throw new DbConnectionException(e2);
                } catch (RemoteException e2) {
                    throw new DbConnectionException(e2);
                } catch (NotBoundException e2) {
                    throw new DbConnectionException(e2);
                }


            }
            return false;

        } catch (java.rmi.RemoteException e) {
            if (WcdsProperties.WCDS_DEBUG >= 1) // debug level 1
            {
                System.out.println("RmiDbiWrapper:sendToDbi() Error processing action on DBI.");
            }

            if (WcdsProperties.WCDS_DEBUG >= 4) {
                System.out.println("Error is: " + e);
            }

            try {
                // Same recovery as above: the handle is refreshed for later calls while this batch
                // is reported as not sent.
                connectToDbi();
            } catch (MalformedURLException e1) {
                throw new DbConnectionException(e1);
            } catch (RemoteException e1) {
                throw new DbConnectionException(e1);
            } catch (NotBoundException e1) {
                throw new DbConnectionException(e1);
            }


        }
        return false;
    }

    // Returns 0 when nothing is queued, -1 when reconnecting or the batch send fails, and
    // otherwise the number of actions sent.
    public synchronized int retransmit() throws DbConnectionException {
        int cnt = 0;

        if (_callBackList == null || _callBackList.size() < 1) {
            return cnt;
        }

        // Reconnecting with retransmit set would call this method again through connectToDbi, so
        // false is passed.
        boolean retransmit = false;
        // connect to DBI and retransmit anything in the call back list
        if (_rdh == null) {
            if (!reconnect(retransmit)) {
                return -1;
            }
        }

        int size = _callBackList.size();
        if (WcdsProperties.WCDS_DEBUG >= 1) // debug 1 level
        {
            System.out.println("RmiDbiWrapper: Retransmitting " + size + " transactions to the DBI");
        }

        List arrayList = new ArrayList(size);
        // The queue is emptied after copying because the batch send appends the actions back;
        // without the clear every action would appear twice.
        arrayList.addAll(_callBackList); // effectively cloning the call back list so we can send it to the dbi.
        _callBackList.clear();

        boolean tf = sendToDbi(arrayList);

        if (!tf) {
            // The batch has already appended its actions, so the queue is cleared before the
            // snapshot is restored, leaving each action in it exactly once.
            _callBackList.clear();
            _callBackList.addAll(arrayList);
            return -1;
        }

        cnt = arrayList.size();
        if (WcdsProperties.WCDS_DEBUG >= 2) // debug 2 level
        {
            System.out.println("RmiDbiWrapper:retransmit() Retransmited " + cnt + " transactions to the dbi");
        }


        return cnt;
    }

    // Null arguments and an absent list are ignored; only the first equal entry is removed.
    public synchronized void removeActionCallback(ActionCallback ac) {
        if (_callBackList == null || ac == null) {
            return;
        }

        _callBackList.removeElement(ac);
    }

    public synchronized boolean containsActionCallback(ActionCallback ac) {
        if (_callBackList != null) {
            return _callBackList.contains(ac);
        }
        return false;
    }

    // Reports failures as message text instead of throwing; a recorded failed login yields an
    // empty string.
    public String getDbiStatus() {
        if (!isDbiConnected()) {
            return "Not connected to DBI.";
        }

        if (_loginState != null) {
            if (!LoginState.SUCCESS.equals(_loginState)) {
                return "";
            }
        }

        try {
            return _rdh.getStatusObject(1).toString();
        } catch (ServerSecurityException e) {
            LoginState handleSecurityException = handleSecurityException(e);
            // After a successful login the status is requested once more; a second RMI failure
            // returns its message.
            if (LoginState.SUCCESS.equals(handleSecurityException)) {
                try {
                    return _rdh.getStatusObject(1).toString();
                } catch (java.rmi.RemoteException re_) {
                    return re_.getMessage();
                }
            }
            return e.getMessage();
        } catch (java.rmi.RemoteException re) {
            return re.getMessage();

        }
    }

    // Returns an empty string on every failure path, so callers cannot tell a failure from an
    // empty office id.
    public synchronized String getOfficeId() {

        if (_loginState != null) {
            if (!LoginState.SUCCESS.equals(_loginState)) {
                return "";
            }
        }

        try {
            if (_rdh == null) {
                connectToDbi(false);
            }

            if (_rdh == null) {
                System.out.println("Unable to connect to the DBI to determine the Office Id.");
                return "";
            }

            return _rdh.getOfficeId();
        } catch (ServerSecurityException e) {
            // On a successful login the method calls itself again; a failed login stores a
            // non-SUCCESS state, or ERROR is returned without storing when login is not allowed,
            // and either way an empty string results.
            LoginState handleSecurityException = handleSecurityException(e);
            if (LoginState.SUCCESS.equals(handleSecurityException)) {
                // we succeeded
                return getOfficeId();
            }
            return "";

        } catch (Exception e) {
            System.out.println("Unable to determine DBI's Office Id.  " + e);
        }

        return "";
    }

    public String getDbiClientSecurityClassName() {
        return _dbClientSecurityClassName;
    }

    // Both values take effect only when the security object is next loaded, since an existing one
    // is reused.
    public void setDbiClientSecurityClassName(String clientSecurityClassName, boolean assignDefaultUserKey) {
        _dbClientSecurityClassName = clientSecurityClassName;
        _asssignDefaultUserKey = assignDefaultUserKey;
    }

    // Builds the security object only while the static field is null, so a failed load is
    // attempted again on the next call.
    public DbiClientSecurity loadDbiClientSecurity() {
        if (_dbiSecurity == null) {
            try {
                Class cls = Class.forName(_dbClientSecurityClassName);
                Constructor constructor = cls.getConstructor(Class.forName("java.lang.String"));
                // The DBI URL of this wrapper at the moment of loading is passed to the
                // constructor.
                _dbiSecurity = (DbiClientSecurity) constructor.newInstance(new Object[]{_dbiUrl});

                if (_dbiSecurity != null) {
                    if (_defaultDbiLoginUrl != null) {
                        _dbiSecurity.setDefaultLoginUrl(_defaultDbiLoginUrl);
                    }
                }
                if (_dbiSecurity != null) {
                    _dbiSecurity.setAssignDefaultUserKey(_asssignDefaultUserKey);

                }
                return _dbiSecurity;
            } catch (Exception e) {
                // Reflection or constructor failures are printed and a null result is returned,
                // which callers treat as "no security".
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
        return _dbiSecurity;
    }

    // Returns the login state only when a login was attempted here, and null after a plain
    // successful lookup.
    public LoginState connectToDbi() throws MalformedURLException, RemoteException, NotBoundException, DbConnectionException {

        LoginState retval = null;
        // With no URL configured, a security object that does not need one is asked to log in with
        // a one-element array holding null.
        if (_dbiUrl == null || _dbiUrl.length() == 0) {
            // attempt to determine dbi url if possible
            loadDbiClientSecurity();
            if (_dbiSecurity != null && !_dbiSecurity.requiresDbiUrl()) {
                String[] dbiUrls = new String[1];
                retval = loginToDbi(dbiUrls);
            }

        }

        // Checked again because the login above receives this wrapper; if the URL is still empty
        // the connection cannot proceed.
        if (_dbiUrl == null || _dbiUrl.length() == 0) {
            throw new DbConnectionException("Unable to connect to DBI, URL is undefined.");
        }

        if (WcdsProperties.WCDS_DEBUG >= 1) // debug 1 level
        {
            System.out.println("Connecting to DBI: " + _dbiUrl);
        }

        try {
            // Drops a handle whose server reports it is not alive; a RemoteException from the
            // check is treated the same way.
            if ((_rdh != null) && (!_rdh.isAlive())) {
                _rdh = null;
            }
        } catch (RemoteException re) {
            if (WcdsProperties.WCDS_DEBUG >= 1) { // DBI is not available, remove the stale remoteobject
                String s = "RmiDbiWrapper: DBI not available at " + new Date().toString() + "";
                if (WcdsProperties.WCDS_DEBUG >= 2) {
                    System.out.println(s);
                }
            }

            _rdh = null;
        }

        try {
            // The lookup runs even when the old handle is alive, so every call replaces _rdh with
            // a fresh stub.
            _rdh = (RmiDbiHandler) Naming.lookup(_dbiUrl);
            // Forces a remote call so an unreachable server surfaces as a RemoteException here
            // instead of on first use.
            _rdh.isAlive();
        } catch (MalformedURLException | RemoteException | NotBoundException e) {
            // Fallback on lookup failure: a login through the security object that succeeds
            // returns SUCCESS without rethrowing, possibly leaving _rdh null, which is why
            // reconnect checks the handle itself.
            loadDbiClientSecurity();

            if (_dbiSecurity != null && !_dbiSecurity.requiresDbiUrl()) {
                String[] dbiUrls = new String[1];
                retval = loginToDbi(dbiUrls);
                if (retval.equals(LoginState.SUCCESS)) {
                    return retval;
                }
            }
            // Rethrows the original lookup exception when no login was attempted or it did not
            // succeed.
            throw e;
        }
        return retval;
    }

    // True only when the DBI names its authenticator exactly "AclFile"; a null name gives false.
    private boolean getInDbiAclFile() throws ServerSecurityException, java.rmi.RemoteException, MalformedURLException, NotBoundException, DbConnectionException {
        if (_rdh == null) {
            connectToDbi();
        }

        String authenticator = _rdh.getAuthenticator();
        if (authenticator == null) {
            return false;
        }

        return authenticator.equals(ACL_FILE);
    }

    protected List getLoginServerUrlsRegisteredWith() throws MalformedURLException, java.rmi.RemoteException, DbConnectionException, NotBoundException {
        if (_rdh == null) {
            connectToDbi();
        }
        return _rdh.getLoginServerUrlsRegisteredWith();
    }

    // A new key pair is generated on each call; only the public key goes to the DBI, and the
    // private key stays local so that encrypted login info can be read.
    private ConnectionLoginInfo getDbiConnectionLoginInfo() throws MalformedURLException, java.rmi.RemoteException, DbConnectionException, NotBoundException, GeneralSecurityException {
        if (_rdh == null) {
            connectToDbi();
        }

        // create a public-private key pair and pass the public key to the DBI
        KeyPair keypair = KeyPairFactory.generateKeyPair();
        PublicKey publicKey = keypair.getPublic();
        PrivateKey privateKey = keypair.getPrivate();
        ConnectionLoginInfo connectionLoginInfo = _rdh.getConnectionLoginInfo(publicKey);

        // DBI returned encrypted connection login info
        // so lets decrypt it
        if (connectionLoginInfo instanceof EncryptedConnectionLoginInfoImpl) {
            ((EncryptedConnectionLoginInfoImpl) connectionLoginInfo).setPrivateKey(privateKey);

        }

        // copy the DBI's login info into a plain ConnectionLoginInfoImpl
        ConnectionLoginInfo unencrypted = new ConnectionLoginInfoImpl(connectionLoginInfo);
        return unencrypted;

    }

    // Returns null when the DBI reports no connection info; connects first if no handle exists.
    private String getDbiDatabaseJdbcUrl() throws ServerSecurityException, java.rmi.RemoteException, MalformedURLException, NotBoundException, DbConnectionException {
        if (_rdh == null) {
            connectToDbi();
        }

        ConnectionInfo connectionInfo = _rdh.getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }

        return connectionInfo.getUrl();

    }

    public void setDefaultLoginServerUrl(String loginUrl) {
        _defaultDbiLoginUrl = loginUrl;
        if (_dbiSecurity != null) {
            _dbiSecurity.setDefaultLoginUrl(_defaultDbiLoginUrl);
        }
    }

    // Returns ERROR when the security class cannot be loaded; the result is not stored, since only
    // handleSecurityException records a login state.
    public LoginState loginToDbi(String[] loginUrls) {
        if (_dbiSecurity == null) {
            _dbiSecurity = loadDbiClientSecurity();
        }
        if (_dbiSecurity == null) {
            return LoginState.ERROR;
        }

        return _dbiSecurity.loginToDbi(this, loginUrls);
    }

    // Order matters: a recorded failure is returned without another login attempt, and a headless
    // client with the login UI disabled gets ERROR without any state being stored.
    protected LoginState handleSecurityException(ServerSecurityException re) {
        if (_loginState != null) {
            if (!LoginState.SUCCESS.equals(_loginState)) {
                if (re != null) {
                    System.out.println(re.getMessage());
                }
                return _loginState;
            }
        }

        if (!ClientAppCheck.haveClientApp()) {
            if (!_showSecurityLogin) {
                return LoginState.ERROR;
            }
        }
        // The login servers come from the exception; a null or empty list skips the login and
        // returns whatever state was stored before, which may be null or SUCCESS.
        List loginList = re.getLoginServerUrls();
        if (loginList != null) {
            if (loginList.size() > 0) {
                String[] dbiUrls = (String[]) loginList.toArray(new String[loginList.size()]);
                _loginState = loginToDbi(dbiUrls);
            }
        }

        return _loginState;
    }

    // Delegates to the pool's static close, converting SQLException into DbConnectionException.
    public void closePooledConnection(Connection connection, CwmsDbConnectionPool.OracleTransactionControl oracleTransactionControl, Savepoint savePoint) throws DbConnectionException {
        try {
            CwmsDbConnectionPool.close(connection, oracleTransactionControl, savePoint);
        } catch (SQLException e) {
            throw new DbConnectionException(e);
        }
    }

    @Override
    public void close() {
        // Logs out of the shared static security object, which affects every wrapper in the JVM,
        // and then clears it so that the next use loads a new one.
        if (_dbiSecurity != null) {
            _dbiSecurity.logoutFromDbi();
            _dbiSecurity = null;
        }
        _loginState = null;
        if (_databaseClient != null) {
            _databaseClient.close();
        }
    }

    // True only for a recorded state other than SUCCESS; null counts as no failure.
    public boolean getFailedLogin() {
        if (_loginState != null) {
            if (!LoginState.SUCCESS.equals(_loginState)) {
                return true;
            }
        }
        return false;
    }

    public void clearFailedLoginFlag() {
        _loginState = null;
    }

    public void setShowSecurityLogin(boolean b) {
        _showSecurityLogin = b;
    }

    public boolean getShowSecurityLogin() {
        return _showSecurityLogin;
    }

    public void setAlwaysShowSecurityLogin(boolean alwaysShowSecurityLogin) {
        _alwaysShowSecurityLogin = alwaysShowSecurityLogin;
    }

    public boolean getAlwaysShowSecurityLogin() {
        return _alwaysShowSecurityLogin;
    }
    public ApplicationPermissionCollection[] getPermissions()
    {
        // May load the security object; returns null when it cannot be loaded or holds no user
        // profile.
        DbiClientSecurity dbiSecurity = loadDbiClientSecurity();
        if (dbiSecurity == null)
        {
            return null;
        }
        UserProfile profile = dbiSecurity.getClientUserProfile();
        if (profile == null)
        {
            return null;
        }
        return profile.getPermissions();
    }

    // Loads the security object on demand; returns null when it cannot be loaded.
    public UserProfile getUserProfile() {
        if (_dbiSecurity != null) {
            return _dbiSecurity.getClientUserProfile();
        }
        DbiClientSecurity dbiSecurity = loadDbiClientSecurity();
        if (dbiSecurity != null) {
            _dbiSecurity = dbiSecurity;
            return _dbiSecurity.getClientUserProfile();
        }
        return null;
    }

    @Override
    public boolean isLoggedOn() throws DbException {
        // The database client's own logon state is checked first; otherwise the security object is
        // loaded and asked.
        if (_databaseClient.isLoggedOn()) {
            return true;
        }

        DbiClientSecurity dbiSecurity = loadDbiClientSecurity();
        return dbiSecurity != null && dbiSecurity.isLoggedOn();
    }

    // Intentionally empty: login info lives in the database client and is set by
    // getConnectionInternal.
    @Override
    public void setConnectionLoginInfo(ConnectionLoginInfo connectionLoginInfo) {
    }

    @Override
    public ConnectionLoginInfo getConnectionLoginInfo() throws DbConnectionException {
        // DbConnectionException passes through unchanged, and every other checked exception is
        // wrapped in one.
        try {
            return getConnectionLoginInfoInternal();
        } catch (DbConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new DbConnectionException(e);
        }
    }

    private final synchronized ConnectionLoginInfo getConnectionLoginInfoInternal() throws ServerSecurityException, RemoteException, MalformedURLException, DbConnectionException, NotBoundException, GeneralSecurityException, UnknownHostException {
        // Without interactive login, credentials can only come from a DBI that authenticates by
        // ACL file; any other DBI leads to the exception below.
        if (!getShowSecurityLogin()) {
            // does the dbi authenticate via acl file, if so get the login details from the dbi
            boolean inAclFile = getInDbiAclFile();
            if (inAclFile) {
                return getDbiConnectionLoginInfo();
            }

            throw new DbConnectionException("Unable to obtain database login details.");
        }

        String sessionKey = null;
        boolean inAclFile = false;
        try {
            // A security exception during the ACL check is swallowed, leaving inAclFile false so
            // the interactive path continues.
            inAclFile = getInDbiAclFile();
        } catch (ServerSecurityException sse) {
           Logger logger = Logger.getLogger(RmiDbiWrapper.class.getName());
            logger.log( Level.FINER, "ServerSecurityException during ACL check expected to occur, handling this exception is a no-op.", sse);
        }

        if (inAclFile) {

            // Interactive login is refused while an ACL entry exists; the exception is given the
            // user id, local host address and registered login server URLs.
            final String msg = "ERROR: User " + UserId.getUserId() + " cannot login interactively because of active ACL entry."
                    + " ACL entry can be removed with ServerAdmin.";
            ServerSecurityException sse = new ServerSecurityException(msg);
            sse.setUserId(UserId.getUserId());
            String hostIp = InetAddress.getLocalHost().getHostAddress();
            sse.setHostIpAddress(hostIp);
            List serverUrlList = getLoginServerUrlsRegisteredWith();
            sse.setLoginServerUrls(serverUrlList);

            throw sse;
        }

        String dburl;
        try {
            // On a security exception a login is attempted and the URL is fetched once more; a
            // non-SUCCESS state becomes a DbConnectionException, and a second security exception
            // propagates.
            dburl = getDbiDatabaseJdbcUrl();
        } catch (ServerSecurityException e1) {

            LoginState handleSecurityException = handleSecurityException(e1);
            if (!LoginState.SUCCESS.equals(handleSecurityException)) {
                throw new DbConnectionException(handleSecurityException);
            }

            // you succeeded
            try {
                dburl = getDbiDatabaseJdbcUrl();
            } catch (ServerSecurityException e) {
                throw e;
            }
        }

        String user;
        String password;
        DefaultLoginSecurity.getLastLoginUrl();
        // Credential precedence: the last login profile's database user, password and session key,
        // then that profile's user and password, then the client application's, and otherwise
        // none.
        UserProfile lastUserProfile = DefaultLoginSecurity.getLastUserProfile();
        if (lastUserProfile != null) {
            if (lastUserProfile.getdbUserName() != null) {
                user = lastUserProfile.getdbUserName();
                password = lastUserProfile.getdbPassword();
                sessionKey = lastUserProfile.getDbSessionKey();
            } else {
                user = lastUserProfile.getUserName();
                password = lastUserProfile.getPassword();
            }
        } else if (ClientAppCheck.haveClientApp()) {
            user = ClientApp.app().getUserName();
            password = ClientApp.app().getPassword();
        } else {
            user = null;
            password = null;
        }

        if (dburl == null) {
            throw new DbConnectionException("Unable to connect to database, DBI returned an undefined database url.");
        }

        // Null or empty user, password or URL is rejected before any login info is built.
        if (user == null || password == null || dburl.length() < 1 || user.length() < 1 || password.length() < 1) {
            throw new DbConnectionException("Unable to connect to database, undefined username and/or password.");
        }

        ConnectionLoginInfo connectionLoginInfo;
        // A session key exists only when it came with profile database credentials; getOfficeId
        // may contact the DBI here.
        if (sessionKey != null) {
            connectionLoginInfo = new ConnectionLoginInfoImpl(dburl, user, password, getOfficeId(), sessionKey);
        } else {
            connectionLoginInfo = new ConnectionLoginInfoImpl(dburl, user, password, getOfficeId());
        }
        return connectionLoginInfo;

    }


    /** Returns the shared connection.  This is always a shared connection that is passed the database client.
     * 
     * @return the shared connection
     * @throws DbConnectionException exception 
     */
    @Override
    public Connection getSharedConnection() throws DbConnectionException {
        // Passes no client id, since one is used only for pooled connections.
        return getConnectionInternal(false,null);
    }


    public Connection getPooledConnection() throws DbConnectionException {
        // Delegates with a null client id.
        return getPooledConnection(null);
    }

    @Override
    public Connection getPooledConnection(String clientId) throws DbConnectionException {
        return getConnectionInternal(true, clientId);
    }

    private Connection getConnectionInternal(boolean fromPool, String clientId) throws DbConnectionException {
        Connection connection = null;
        
        // Holding the database client's monitor makes the validity check and the fetch atomic, so
        // concurrent callers fetch credentials only once.
        synchronized (_databaseClient) {
            ConnectionLoginInfo connectionLoginInfo = _databaseClient.getConnectionLoginInfo();
            if (connectionLoginInfo == null || !connectionLoginInfo.isValid()) {
                try {
                    connectionLoginInfo = getConnectionLoginInfo();
                } catch (DbConnectionException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DbConnectionException(e);
                }

                _databaseClient.setConnectionLoginInfo(connectionLoginInfo);

                if (connectionLoginInfo != null) {
                    // The user name learned from fresh login info replaces any name set through
                    // setUserName.
                    _username = connectionLoginInfo.getUser();
                }
            }
            // Wakes any threads waiting on the database client's monitor after the login info has
            // been checked or refreshed.
            _databaseClient.notifyAll();
        }

        // The connection is taken outside the lock, so slow pool access does not block other
        // credential checks.
        if (fromPool) {
            connection = _databaseClient.getPooledConnection(clientId);
        } else {
            connection = _databaseClient.getSharedConnection();
        }
        return connection;
    }
    

    // Connects without retransmitting; if still no handle exists the failure is logged as SEVERE
    // and thrown.
    public List<DssAction> doExtractPost(List<DssAction> dssActionList) throws MalformedURLException, java.rmi.RemoteException, DbConnectionException, NotBoundException {
        if (_rdh == null) {
            connectToDbi(false);
        }
        if (_rdh == null) {
            Logger logger = Logger.getLogger(RmiDbiWrapper.class.getName());
            logger.log( Level.SEVERE, "Unable to connect to DBI.");
            throw new DbConnectionException("Unable to connect to DBI.");
        }

        List<DssAction> retval = _rdh.doExtractPost(dssActionList);
        // A null reply from the DBI is normalized to an empty list, so callers never receive null.
        if (retval == null) {
            retval = new ArrayList<DssAction>();
        }
        return retval;

    }
}
