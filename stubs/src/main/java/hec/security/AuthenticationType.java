// Stand-in for the login server's kinds of authentication service.
package hec.security;

public enum AuthenticationType {
	PasswordFileAuthentication, OracleAuthentication, CACAuthentication
}
