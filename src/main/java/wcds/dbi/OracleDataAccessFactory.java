/*
 * Gives out DAOs and database connections, taking every connection from the database client each
 * subclass returns from getDatabaseClient. connect checks the login by opening one pooled
 * connection and closing it at once, then marks the factory connected; close clears that mark and
 * closes the client. DAOs are built by reflection, from a constructor taking a Connection or from
 * a no-argument one. The DbConnection given at construction is only kept and handed back.
 */
package wcds.dbi;

import hec.db.DataAccessFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import usace.cwms.db.dao.util.connection.CwmsDbConnectionPool;

/**
 * Data access factory of the Oracle database: its connections come from its database client, and each DAO is
 * made for the connection given (or with none, for DAOs that take the connection per call).
 */
public abstract class OracleDataAccessFactory implements DataAccessFactory
{
	private static final Logger LOGGER = Logger.getLogger(OracleDataAccessFactory.class.getName());
	private final DbConnection _dbConnection;
	/**
	 * Set only by connect and cleared by close; the factory holds no connection of its own.
	 */
	private boolean _connected;

	protected OracleDataAccessFactory(DbConnection dbConnection)
	{
		_dbConnection = dbConnection;
	}

	public abstract IDatabaseClient getDatabaseClient();

	@Override
	public DbConnection getDbConnection()
	{
		return _dbConnection;
	}

	/**
	 * Logs in once to check the login details.
	 */
	@Override
	public void connect() throws DbConnectionException
	{
		// If getting the connection throws, the flag below is never set, so a failed login leaves
		// the factory not connected; false means the close does not commit.
		closeConnection(getPooledConnection(), false);
		_connected = true;
	}

	@Override
	public boolean isConnected()
	{
		return _connected;
	}

	@Override
	public Connection getPooledConnection() throws DbConnectionException
	{
		return getDatabaseClient().getPooledConnection(null);
	}

	@Override
	public void closeConnection(Connection conn, boolean commit)
	{
		try
		{
			// The close goes through the pool with COMMIT or NONE transaction control, and a
			// failure is only logged, so callers never get an exception from here.
			CwmsDbConnectionPool.close(conn, commit ? CwmsDbConnectionPool.OracleTransactionControl.COMMIT
					: CwmsDbConnectionPool.OracleTransactionControl.NONE, null);
		}
		catch (SQLException e)
		{
			LOGGER.log(Level.WARNING, "Error closing connection", e);
		}
	}

	@Override
	public <T> T getDao(Class<T> daoClass, Connection conn) throws DbConnectionException
	{
		if (conn == null)
		{
			throw new DbConnectionException("No connection for " + daoClass.getName());
		}
		try
		{
			// The DAO class needs a public constructor that takes exactly one Connection; a
			// missing or failing constructor becomes IllegalArgumentException.
			return daoClass.getConstructor(Connection.class).newInstance(conn);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("No DAO " + daoClass.getName() + " for a connection", e);
		}
	}

	public <T> T getDao(Class<T> daoClass)
	{
		try
		{
			return daoClass.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("No DAO " + daoClass.getName(), e);
		}
	}

	@Override
	public void close()
	{
		_connected = false;
		getDatabaseClient().close();
	}
}
