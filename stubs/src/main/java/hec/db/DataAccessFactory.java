// Stand-in for the database library's data access factory: connections and DAOs for one login.
package hec.db;

import java.sql.Connection;

public interface DataAccessFactory
{
	DbConnection getDbConnection();
	void connect() throws DbConnectionException;
	boolean isConnected();
	Connection getPooledConnection() throws DbConnectionException;
	// hands the connection back; commit says whether its work is committed
	void closeConnection(Connection conn, boolean commit);
	<T> T getDao(Class<T> daoClass, Connection conn) throws DbConnectionException;
	void close();
}
