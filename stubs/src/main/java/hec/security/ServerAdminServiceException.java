// Stand-in for the server admin service's checked exception.
package hec.security;

public class ServerAdminServiceException extends Exception
{
	private static final long serialVersionUID = 1L;
	public ServerAdminServiceException(String message) { super(message); }
	public ServerAdminServiceException(Throwable cause) { super(cause); }
}
