// Stand-in for the host client application's login details (set by the host, read by the DBI login).
package hec.client;

import hec.security.UserProfile;

public abstract class ClientApp {
	/** The running client application: none runs here. */
	public static ClientApp app() { return null; }

	public abstract String getLoginServerUrl();
	public abstract String getUserName();
	public abstract String getPassword();
	public abstract UserProfile getUserProfile();
}
