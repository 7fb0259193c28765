// Stand-in for the login server's answer to a successful login.
package hec.security;

import java.io.Serializable;

public class UserProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String userId;
	private final String key;
	private final String userName;
	private final String password;
	private final String dbUserName;
	private final String dbPassword;
	private final String dbSessionKey;
	private final ApplicationPermissionCollection[] permissions;
	private final int invalidLoginAttempts;
	private final String databaseUrl;

	public UserProfile(String userId, String key, String userName, String password, String dbUserName,
			String dbPassword, String dbSessionKey, ApplicationPermissionCollection[] permissions,
			int invalidLoginAttempts, String databaseUrl) {
		this.userId = userId;
		this.key = key;
		this.userName = userName;
		this.password = password;
		this.dbUserName = dbUserName;
		this.dbPassword = dbPassword;
		this.dbSessionKey = dbSessionKey;
		this.permissions = permissions;
		this.invalidLoginAttempts = invalidLoginAttempts;
		this.databaseUrl = databaseUrl;
	}

	public String getUserId() { return userId; }
	/** The login server's key for this login session. */
	public String getKey() { return key; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	/** Database account, set only when it differs from the user's own (CAC logins). */
	public String getdbUserName() { return dbUserName; }
	public String getdbPassword() { return dbPassword; }
	public String getDbSessionKey() { return dbSessionKey; }
	public ApplicationPermissionCollection[] getPermissions() { return permissions; }
	/** Failed logins of this user since the last successful one. */
	public int getInvalidLoginAttempts() { return invalidLoginAttempts; }
	public String getDatabaseUrl() { return databaseUrl; }
}
