// Stand-in for the host client's reaction to the login server ending its session.
package hec.client;

import hec.callback.services.ClientCallbackService;

import java.rmi.RemoteException;

public class ClientLoginCallbackImpl {
	private final String userId;
	private final ClientCallbackService service;

	public ClientLoginCallbackImpl(String userId, ClientCallbackService service) {
		this.userId = userId;
		this.service = service;
	}

	/** Called when the login server ended the session of userId. */
	public void sessionEnded(String endedUserId) {
		if (userId.equals(endedUserId)) {
			System.out.println("Login session of " + userId + " ended by the login server");
		}
	}

	/** Stops receiving callbacks from the login server. */
	public void unbind() throws RemoteException { service.detach(); }
}
