// Stand-in for the database library's exception for an unknown database plug-in name.
package hec.db;

public class DbPluginNotFoundException extends DbException
{
	public DbPluginNotFoundException(String msg) { super(msg); }
	public DbPluginNotFoundException(String msg, Throwable cause) { super(msg, cause); }
}
