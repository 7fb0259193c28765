// Stand-in for the permissions a login server grants a user for one application.
package hec.security;

import java.io.Serializable;
import java.util.List;

public class ApplicationPermissionCollection implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String applicationName;
	private final List<String> permissions;

	public ApplicationPermissionCollection(String applicationName, List<String> permissions) {
		this.applicationName = applicationName;
		this.permissions = List.copyOf(permissions);
	}

	@Override
	public String toString() { return applicationName + permissions; }
}
