// Stand-in for the host library's login-server helpers.
package hec.client2;

import hec.callback.services.ClientCallbackService;
import hec.csinterface.RmiLogin;
import hec.rmi.Naming;
import hec.security.UserProfile;

public class LoginUtil {
	private static RmiLogin loginServer;

	/** Looks up the login server at url ("//host:port/LoginServer"). */
	public static RmiLogin lookupLoginServer(String url) throws Exception {
		loginServer = (RmiLogin) Naming.lookup(url);
		return loginServer;
	}

	/** A callback service for the profile's session on the login server last looked up. */
	public static ClientCallbackService createClientCallbackService(UserProfile profile) {
		return new ClientCallbackService(loginServer, profile);
	}
}
