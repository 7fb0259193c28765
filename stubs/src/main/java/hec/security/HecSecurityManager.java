// Stand-in for the host application's holder of the logged-in user's permissions.
package hec.security;

public class HecSecurityManager {
	private static HecSecurityManager instance;
	private ApplicationPermissionCollection[] permissions;

	/** Creates the manager and makes it the one getSecurityManager returns. */
	public HecSecurityManager(ApplicationPermissionCollection[] permissions) {
		this.permissions = permissions;
		instance = this;
	}

	public static HecSecurityManager getSecurityManager() { return instance; }

	public void setPermissions(ApplicationPermissionCollection[] permissions) { this.permissions = permissions; }
}
