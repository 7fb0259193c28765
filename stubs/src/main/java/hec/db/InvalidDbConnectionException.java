// Stand-in for the database library's exception for a connection description it does not hold.
package hec.db;

public class InvalidDbConnectionException extends DbException
{
	public InvalidDbConnectionException(String msg) { super(msg); }
}
