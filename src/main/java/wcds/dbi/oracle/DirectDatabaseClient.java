/*
 * Keeps one set of login details and opens connections with them from the shared connection pool.
 * getPooledConnection is the path every connection takes, the single shared connection included,
 * which is opened on first request and opened again when found closed. _loggedOn records whether
 * the last attempt to connect succeeded, and it is reset whenever the login details change or the
 * client is closed. Changing the login details closes the shared connection first, so that
 * connection never outlives the login it was made with.
 */
package wcds.dbi.oracle;

import hec.db.DbConnectionException;

import java.sql.Connection;
import java.sql.SQLException;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.CwmsDbConnectionPool;

import wcds.dbi.IDatabaseClient;

/**
 * Database client that takes its connections straight from the connection pool with its login details.
 */
public class DirectDatabaseClient implements IDatabaseClient
{
	private ConnectionLoginInfo _connectionLoginInfo;
	private Connection _sharedConnection;
	/**
	 * volatile because isLoggedOn and getPooledConnection read or write it without the lock that
	 * the synchronized methods hold.
	 */
	private volatile boolean _loggedOn;

	@Override
	public synchronized void setConnectionLoginInfo(ConnectionLoginInfo connectionLoginInfo)
	{
		// the shared connection belongs to the previous login
		closeShared();
		_connectionLoginInfo = connectionLoginInfo;
		_loggedOn = false;
	}

	@Override
	public synchronized ConnectionLoginInfo getConnectionLoginInfo()
	{
		return _connectionLoginInfo;
	}

	@Override
	public synchronized Connection getSharedConnection() throws DbConnectionException
	{
		try
		{
			if (_sharedConnection == null || _sharedConnection.isClosed())
			{
				_sharedConnection = getPooledConnection(null);
			}
		}
		catch (SQLException e)
		{
			throw new DbConnectionException(e);
		}
		return _sharedConnection;
	}

	@Override
	public Connection getPooledConnection(String clientId) throws DbConnectionException
	{
		// Read through the synchronized getter, because this method takes no lock of its own.
		ConnectionLoginInfo connectionLoginInfo = getConnectionLoginInfo();
		if (connectionLoginInfo == null)
		{
			throw new DbConnectionException("No database login details.");
		}
		try
		{
			Connection conn = CwmsDbConnectionPool.getInstance().getConnection(connectionLoginInfo);
			_loggedOn = true;
			return conn;
		}
		catch (SQLException e)
		{
			_loggedOn = false;
			throw new DbConnectionException("Unable to connect to database as " + connectionLoginInfo.getUser() + ".", e);
		}
	}

	/**
	 * True once a connection was made with the current login details.
	 */
	@Override
	public boolean isLoggedOn()
	{
		return _loggedOn;
	}

	@Override
	public synchronized void close()
	{
		closeShared();
		_loggedOn = false;
	}

	private void closeShared()
	{
		if (_sharedConnection != null)
		{
			try
			{
				_sharedConnection.close();
			}
			catch (SQLException e)
			{
				// already unusable
			}
			_sharedConnection = null;
		}
	}
}
