// Stand-in for the login server's authentication failure.
package hec.security;

public class AuthenticationServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthenticationServiceException(String message, Throwable cause) { super(message, cause); }
}
