package wcds.dbi.oracle;

import hec.db.DbConnection;
import hec.db.DbConnectionException;

import java.sql.Connection;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;

import wcds.dbi.IDatabaseClient;
import wcds.dbi.OracleDataAccessFactory;

/**
 * The db-oracle plug-in: connects straight to the database with the login details set on it, or else with the
 * URL, user, password and office of its DbConnection.
 */
public class OracleDirectDataAccessFactoryImpl extends OracleDataAccessFactory
{
	private final DirectDatabaseClient _databaseClient = new DirectDatabaseClient();

	public OracleDirectDataAccessFactoryImpl(DbConnection dbConnection)
	{
		super(dbConnection);
	}

	public void setConnectionLoginInfo(ConnectionLoginInfo connectionLoginInfo)
	{
		_databaseClient.setConnectionLoginInfo(connectionLoginInfo);
	}

	@Override
	public IDatabaseClient getDatabaseClient()
	{
		return _databaseClient;
	}

	@Override
	public Connection getPooledConnection() throws DbConnectionException
	{
		DbConnection c = getDbConnection();
		// no login details set: log in as the DbConnection describes
		if (_databaseClient.getConnectionLoginInfo() == null && c.getPassword() != null)
		{
			_databaseClient.setConnectionLoginInfo(new ConnectionLoginInfoImpl(c.getDatabaseUrl(), c.getUserName(), c.getPassword(), c.getSessionOfficeId()));
		}
		return super.getPooledConnection();
	}
}
