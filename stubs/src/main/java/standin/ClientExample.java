// Stand-in for a client application using the client library: direct time series retrieval and a JDBC connection.
package standin;

import hec.data.DataSetIllegalArgumentException;
import hec.data.tx.DataSetTx;
import hec.db.DbConnection;
import hec.security.UserProfile;
import hec.serversuite.ServerSuiteUtil;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import wcds.dbi.DbiProperties;
import wcds.dbi.client.AbstractTsRetrieveDirect;
import wcds.dbi.client.JdbcConnection;
import wcds.dbi.client.RmiDbiWrapper;

/**
 * Usage: ClientExample USER PASSWORD OFFICE [REQUEST_FILE]
 * Retrieves the "tsId;window" lines of the request file straight from the database and prints them, then asks a
 * JdbcConnection connection who it is. The database URL is cwms.dbi.ConnectUsingUrl of dbi.properties.
 * Usage: ClientExample --dbi [SECURITY_CLASS]
 * Logs in to the DBI of cwms.dbi.server through that DbiClientSecurity class (default DbiClientSecurityImpl)
 * and shows the DBI's office id and status and who a pooled connection from the login's details is.
 */
public class ClientExample
{
	/** The application's retrieval: window "START/END" (ISO instants) or "MINUTES" back from now. */
	public static class Retrieve extends AbstractTsRetrieveDirect
	{
		public Retrieve(BufferedReader reader, DbConnection dbConnection)
		{
			super(reader, dbConnection, 0);
		}

		@Override
		protected void buildTimeWindow(String window) throws DataSetIllegalArgumentException
		{
			try
			{
				String[] w = window.trim().split("/");
				long end = w.length == 2 ? Instant.parse(w[1]).toEpochMilli() : System.currentTimeMillis();
				setStartTime(w.length == 2 ? Instant.parse(w[0]).toEpochMilli() : end - Long.parseLong(w[0]) * 60000L);
				setEndTime(end);
			}
			catch (RuntimeException e)
			{
				throw new DataSetIllegalArgumentException("Bad time window '" + window + "': " + e.getMessage());
			}
		}

		@Override
		protected void parseList(List<DataSetTx> dataSets)
		{
			for (DataSetTx ds : dataSets)
			{
				System.out.println(ds.getDescriptionTx() + ": " + ds.getNumberValues() + " values (" + ds.getUnits() + ")");
				for (int i = 0; i < ds.getNumberValues(); i++)
					System.out.println("  " + Instant.ofEpochMilli(ds.getTimes()[i]) + "  " + ds.getValues()[i]);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length > 0 && args[0].equals("--dbi"))
		{
			dbiLogin(args.length > 1 ? args[1] : "wcds.dbi.client.DbiClientSecurityImpl");
			System.exit(0);
		}
		if (args.length < 3)
		{
			System.err.println("Usage: ClientExample USER PASSWORD OFFICE [REQUEST_FILE] | --dbi [SECURITY_CLASS]");
			System.exit(2);
		}
		String user = args[0], password = args[1], office = args[2];
		if (args.length > 3)
		{
			DbConnection dbConnection = new DbConnection("db-oracle");
			dbConnection.setDatabaseUrl(DbiProperties.getProperty("cwms.dbi.ConnectUsingUrl"));
			dbConnection.setUserName(user);
			dbConnection.setPassword(password);
			dbConnection.setSessionOfficeId(office);
			try (BufferedReader reader = Files.newBufferedReader(Paths.get(args[3])))
			{
				new Retrieve(reader, dbConnection).call();
			}
		}
		Connection conn = JdbcConnection.getConnection(user, password, office);
		try
		{
			printWho("JDBC", conn);
		}
		finally
		{
			JdbcConnection.closeConnection(conn);
		}
	}

	// who the connection acts for, as the database tells it
	private static void printWho(String kind, Connection conn) throws SQLException
	{
		try (PreparedStatement st = conn.prepareStatement("select cwms_util.get_user_id, cwms_util.user_office_id from dual");
				ResultSet rs = st.executeQuery())
		{
			rs.next();
			System.out.println(kind + " connection: user " + rs.getString(1) + ", office " + rs.getString(2) + ", url " + conn.getMetaData().getURL());
		}
	}

	private static void dbiLogin(String securityClass) throws Exception
	{
		boolean daemon = securityClass.endsWith("DaemonClientSecurityImpl");
		RmiDbiWrapper wrapper = new RmiDbiWrapper();
		wrapper.setDbiClientSecurityClassName(securityClass, false);
		// daemons log in to nobody: their database details come from the DBI's ACL file
		wrapper.setShowSecurityLogin(!daemon);
		// a server-suite host logs in first, then hands that login to the DBI
		if (securityClass.endsWith("ServerSuiteDbiClientSecurityImpl"))
		{
			ServerSuiteUtil.login("ClientExample", null, null, false);
			System.out.println("DBI login: " + wrapper.loginToDbi((String[]) wrapper.getLoginServerUrls().toArray(new String[0])));
		}
		System.out.println("DBI office id: " + wrapper.getOfficeId());
		System.out.println("DBI status: " + wrapper.getDbiStatus());
		UserProfile profile = wrapper.getUserProfile();
		System.out.println("Logged in: " + (profile == null ? "no" : profile.getUserName()) + " (DBI " + wrapper.getDbiUrl() + ")");
		try (Connection conn = wrapper.getPooledConnection())
		{
			printWho("Pooled", conn);
		}
		catch (Exception e)
		{
			System.out.println("No pooled connection: " + e.getMessage());
		}
		wrapper.close();
	}
}
