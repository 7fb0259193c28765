// Stand-in for the login server's description of the authentication service it runs.
package hec.security;

import java.io.Serializable;

public class AuthenticationServiceDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	/** className: the service's class (nothing here reads it back). */
	public AuthenticationServiceDefinition(String className) {}
}
