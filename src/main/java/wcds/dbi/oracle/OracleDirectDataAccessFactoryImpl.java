package wcds.dbi.oracle;

import hec.db.DbConnection;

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
		// a DbConnection with a password: log in as it describes until other login details are set
		if (dbConnection.getPassword() != null)
		{
			_databaseClient.setConnectionLoginInfo(new ConnectionLoginInfoImpl(dbConnection.getDatabaseUrl(), dbConnection.getUserName(), dbConnection.getPassword(), dbConnection.getSessionOfficeId()));
		}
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
}
