// Stand-in for the database library's exception for a failed read or write.
package hec.db;

public class DbIoException extends DbException
{
	public DbIoException(String msg) { super(msg); }
	public DbIoException(Throwable cause) { super(cause); }
}
