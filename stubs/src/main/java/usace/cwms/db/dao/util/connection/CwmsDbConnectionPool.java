// Stand-in for the database library's connection pool: opens connections to the database stand-in by login details.
package usace.cwms.db.dao.util.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Database;

public final class CwmsDbConnectionPool
{
	public enum OracleTransactionControl { COMMIT, ROLLBACK, NONE }

	private static final CwmsDbConnectionPool INSTANCE = new CwmsDbConnectionPool();
	// open connections by data source (URL, user, office)
	private final Map<String, List<Connection>> _open = new HashMap<>();

	private CwmsDbConnectionPool() {}

	public static CwmsDbConnectionPool getInstance() { return INSTANCE; }

	// a connection checked against the database's users (password or session key)
	public Connection getConnection(ConnectionLoginInfo cli) throws SQLException
	{
		Connection c;
		try
		{
			c = Database.get().connect(cli.getUrl(), cli.getUser(), cli.getPassword(), cli.getUserOfficeId(), cli.getSessionKey());
		}
		catch (IllegalStateException e)
		{
			throw new SQLException("Database not available: " + e.getMessage(), "08001", e);
		}
		synchronized (_open)
		{
			List<Connection> l = _open.computeIfAbsent(key(cli), k -> new ArrayList<>());
			l.removeIf(CwmsDbConnectionPool::closed);
			l.add(c);
		}
		return c;
	}

	// closes every open connection of this data source
	public void closeDataSource(ConnectionLoginInfo cli) throws SQLException
	{
		List<Connection> l;
		synchronized (_open)
		{
			l = _open.remove(key(cli));
		}
		if (l != null)
			for (Connection c : l) c.close();
	}

	// ends the connection's work as told (to the savepoint when one is given) and closes it
	public static void close(Connection conn, OracleTransactionControl tc, Savepoint savePoint) throws SQLException
	{
		if (conn == null || conn.isClosed()) return;
		try
		{
			if (tc == OracleTransactionControl.COMMIT) conn.commit();
			else if (tc == OracleTransactionControl.ROLLBACK)
			{
				if (savePoint != null) conn.rollback(savePoint);
				else conn.rollback();
			}
		}
		finally
		{
			conn.close();
		}
	}

	private static boolean closed(Connection c)
	{
		try
		{
			return c.isClosed();
		}
		catch (SQLException e)
		{
			return true;
		}
	}

	private static String key(ConnectionLoginInfo cli)
	{
		return (cli.getUrl() + "|" + cli.getUser() + "|" + cli.getUserOfficeId()).toLowerCase();
	}
}
