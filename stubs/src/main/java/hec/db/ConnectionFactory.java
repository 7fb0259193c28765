// Stand-in for the database library's plug-in registry: makes and keeps data access factories by DbConnection.
package hec.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ConnectionFactory
{
	// plug-in name -> factory class (constructor taking a DbConnection)
	private static final Map<String, String> PLUGINS = Map.of("db-oracle", "wcds.dbi.oracle.OracleDirectDataAccessFactoryImpl");
	private static final List<DataAccessFactory> INSTANCES = new ArrayList<>();

	// the kept factory made for an equal DbConnection, or null
	public static synchronized DataAccessFactory getInstance(DbConnection dbConnection)
	{
		for (DataAccessFactory f : INSTANCES)
			if (dbConnection.equals(f.getDbConnection())) return f;
		return null;
	}

	// makes a new factory for the connection's plug-in and keeps it
	public static DataAccessFactory newInstance(DbConnection dbConnection) throws DbPluginNotFoundException
	{
		String cls = PLUGINS.get(dbConnection.getPluginName());
		if (cls == null) throw new DbPluginNotFoundException("No database plug-in " + dbConnection.getPluginName());
		DataAccessFactory f;
		try
		{
			f = (DataAccessFactory)Class.forName(cls).getConstructor(DbConnection.class).newInstance(dbConnection);
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new DbPluginNotFoundException("Cannot load database plug-in " + cls, e);
		}
		synchronized (ConnectionFactory.class)
		{
			INSTANCES.add(f);
		}
		return f;
	}

	public static synchronized Collection<DataAccessFactory> getInstances()
	{
		return new ArrayList<>(INSTANCES);
	}

	// drops the factories made for this DbConnection (the same object, else an equal one)
	public static synchronized void removeInstance(DbConnection dbConnection) throws InvalidDbConnectionException
	{
		if (INSTANCES.removeIf(f -> f.getDbConnection() == dbConnection)) return;
		if (!INSTANCES.removeIf(f -> dbConnection.equals(f.getDbConnection())))
			throw new InvalidDbConnectionException("No factory for " + dbConnection);
	}
}
