// Stand-in for the database library's base database exception.
package hec.db;

public class DbException extends Exception
{
	public DbException(String msg) { super(msg); }
	public DbException(Throwable cause) { super(cause); }
	public DbException(String msg, Throwable cause) { super(msg, cause); }
}
