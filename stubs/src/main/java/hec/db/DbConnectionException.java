// Stand-in for the database library's exception for a failed connection.
package hec.db;

public class DbConnectionException extends DbException
{
	public DbConnectionException(String msg) { super(msg); }
	public DbConnectionException(Throwable cause) { super(cause); }
	public DbConnectionException(String msg, Throwable cause) { super(msg, cause); }
	// a login that ended in the given state (not SUCCESS)
	public DbConnectionException(hec.security.LoginState state) { super("Login " + state); }
}
