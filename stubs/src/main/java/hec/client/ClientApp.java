// Stand-in for the host client application's login details (set by the host, read by the DBI login).
package hec.client;

import hec.security.UserProfile;

public class ClientApp {
	private static ClientApp app;
	private final String loginServerUrl;
	private final String userName;
	private final String password;
	private UserProfile userProfile;

	public ClientApp(String loginServerUrl, String userName, String password) {
		this.loginServerUrl = loginServerUrl;
		this.userName = userName;
		this.password = password;
	}

	/** The running client application, or null when none was set. */
	public static ClientApp app() { return app; }
	public static void setApp(ClientApp clientApp) { app = clientApp; }

	public String getLoginServerUrl() { return loginServerUrl; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	public UserProfile getUserProfile() { return userProfile; }
	public void setUserProfile(UserProfile userProfile) { this.userProfile = userProfile; }
}
