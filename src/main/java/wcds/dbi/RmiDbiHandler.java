package wcds.dbi;

import hec.io.StatusObject;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.PublicKey;
import java.util.List;

import usace.cwms.db.dao.util.connection.ConnectionInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;

import wcds.lang.DssAction;

/**
 * Remote face of the DBI: actions sent through callback handles, status, office, login details
 * and extract/post.
 */
public interface RmiDbiHandler extends Remote
{
    boolean isAlive() throws RemoteException;

    /** A new handle; the client's callback stub is put into it before doAction. */
    Serializable createActionCallbackHandle() throws RemoteException;

    /** Queues the actions of the handles and returns how many were taken. */
    int doAction(int priority, List<Serializable> handles) throws RemoteException;

    StatusObject getStatusObject(int level) throws RemoteException;

    String getOfficeId() throws RemoteException;

    /** none, login or AclFile. */
    String getAuthenticator() throws RemoteException;

    List<String> getLoginServerUrlsRegisteredWith() throws RemoteException;

    ConnectionInfo getConnectionInfo() throws RemoteException;

    /** Login details for an ACL host, encrypted with the given key. */
    ConnectionLoginInfo getConnectionLoginInfo(PublicKey publicKey) throws RemoteException;

    /** Runs each extract/post and returns them with their statistics or fatal error. */
    List<DssAction> doExtractPost(List<DssAction> actions) throws RemoteException;
}
