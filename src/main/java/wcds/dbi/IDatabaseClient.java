package wcds.dbi;

import hec.db.DbConnectionException;
import hec.db.DbException;

import java.sql.Connection;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;

/**
 * A client of the database: holds the login details and hands out connections made with them.
 */
public interface IDatabaseClient
{
	public void setConnectionLoginInfo(ConnectionLoginInfo connectionLoginInfo);

	public ConnectionLoginInfo getConnectionLoginInfo() throws DbConnectionException;

	/**
	 * One connection kept open and handed to every caller.
	 */
	public Connection getSharedConnection() throws DbConnectionException;

	/**
	 * A new connection from the pool; the caller closes it.
	 */
	public Connection getPooledConnection(String clientId) throws DbConnectionException;

	public boolean isLoggedOn() throws DbException;

	public void close();
}
