// Stand-in for the login server's description of the authentication service it runs.
package hec.security;

import java.io.Serializable;

public class AuthenticationServiceDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String className;

	public AuthenticationServiceDefinition(String className) { this.className = className; }
}
