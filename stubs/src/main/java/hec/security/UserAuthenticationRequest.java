// Stand-in for the login server's request to authenticate one user of one application.
package hec.security;

import java.io.Serializable;

public class UserAuthenticationRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String userName;
	private final String password;
	private final String applicationName;
	private final String hostName;
	private final String loginServerUrl;
	private boolean authenticated;
	private String databaseUrl;

	public UserAuthenticationRequest(String userName, String password, String applicationName,
			String hostName, String loginServerUrl) {
		this.userName = userName;
		this.password = password;
		this.applicationName = applicationName;
		this.hostName = hostName;
		this.loginServerUrl = loginServerUrl;
	}

	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	public String getApplicationName() { return applicationName; }
	public String getHostName() { return hostName; }
	public String getLoginServerUrl() { return loginServerUrl; }
	public boolean isAuthenticated() { return authenticated; }
	public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
	public void setPasswordEntry(PasswordEntry passwordEntry) {} // nothing here reads it back
	public String getDatabaseUrl() { return databaseUrl; }
	public void setDatabaseUrl(String databaseUrl) { this.databaseUrl = databaseUrl; }
}
