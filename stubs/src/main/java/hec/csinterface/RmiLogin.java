// Stand-in for the login server's remote interface.
package hec.csinterface;

import hec.lang.LoginException;
import hec.security.AuthenticationType;
import hec.security.UserProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiLogin extends Remote {
	/** Profile of the new session, or null when the user name or password is wrong. */
	UserProfile login(String userName, String password, String appName) throws RemoteException, LoginException;

	/** Ends the profile's session; false when no such session is open. */
	boolean logout(UserProfile profile) throws RemoteException;

	AuthenticationType getAuthenticationServiceType() throws RemoteException;

	/** Registers a client callback for the session of the profile; false when no such session. */
	boolean addLoginCallback(UserProfile profile, LoginCallback callback) throws RemoteException;

	void removeLoginCallback(LoginCallback callback) throws RemoteException;

	/** A client's callback; the server calls it when the client's session ends. */
	interface LoginCallback extends Remote {
		void sessionEnded(String userId) throws RemoteException;
	}
}
