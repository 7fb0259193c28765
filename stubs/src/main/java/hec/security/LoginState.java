// Stand-in for the host application's outcome of a login attempt.
package hec.security;

public enum LoginState {
	SUCCESS, ERROR, CANCELED
}
