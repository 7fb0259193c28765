// Stand-in for the host library's client end of login-server callbacks.
package hec.callback.services;

import hec.client.ClientLoginCallbackImpl;
import hec.csinterface.RmiLogin;
import hec.security.UserProfile;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientCallbackService implements RmiLogin.LoginCallback {
	private final RmiLogin server;
	private final UserProfile profile;
	private final List<ClientLoginCallbackImpl> notifications = new CopyOnWriteArrayList<>();
	private RmiLogin.LoginCallback stub;

	public ClientCallbackService(RmiLogin server, UserProfile profile) {
		this.server = server;
		this.profile = profile;
	}

	public void addCallbackNotification(ClientLoginCallbackImpl notification) { notifications.add(notification); }

	/** Exports this service and registers it with the login server for the profile's session. */
	public void attachToServer() throws RemoteException {
		if (stub == null) {
			stub = (RmiLogin.LoginCallback) UnicastRemoteObject.exportObject(this, 0);
		}
		server.addLoginCallback(profile, stub);
	}

	/** Unregisters from the login server and unexports. */
	public void detach() throws RemoteException {
		if (stub == null) {
			return;
		}
		try {
			server.removeLoginCallback(stub);
		} finally {
			UnicastRemoteObject.unexportObject(this, true);
			stub = null;
		}
	}

	@Override
	public void sessionEnded(String userId) {
		for (ClientLoginCallbackImpl n : notifications) {
			n.sessionEnded(userId);
		}
	}
}
