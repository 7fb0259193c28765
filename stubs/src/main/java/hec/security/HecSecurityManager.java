// Stand-in for the host application's holder of the logged-in user's permissions.
package hec.security;

public class HecSecurityManager {
	private static HecSecurityManager instance;

	/** Creates the manager and makes it the one getSecurityManager returns; nothing here reads the permissions. */
	public HecSecurityManager(ApplicationPermissionCollection[] permissions) {
		instance = this;
	}

	public static HecSecurityManager getSecurityManager() { return instance; }

	public void setPermissions(ApplicationPermissionCollection[] permissions) {}
}
