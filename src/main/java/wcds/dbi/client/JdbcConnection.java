/*
 * Obtains a JDBC connection to a CWMS Oracle database by trying several sources in turn: the
 * database's own default connection when running inside Oracle's JVM, a data access factory
 * already registered in this process, dbi.conf credentials for a CWMS service account, the user's
 * own db.conf, and then a CWMS Vue window or a ServerSuite login. The URL and office come from
 * $CWMS_HOME/config/properties/dbi.properties, which is reread on each lookup, and the password
 * files are read through reflective calls. The no-argument getConnection drives that chain, and
 * the overloads build a DbConnection and factory directly. retrieveConnection finds a registered
 * factory whose session matches a given user, office and URL, and closeConnection returns a
 * connection to a factory before closing it.
 */
package wcds.dbi.client;

import hec.db.ConnectionFactory;
import hec.db.DataAccessFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;
import hec.lang.Reflection;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;

/*
 * Expected Db connection cases:
 * 1) via logged in DataAccessFactoryImpl 
 * 2) via dbi.conf
 * 3) via db.conf 
 * 4) via logged in version of vue 
 * 5) via serversuite login
 * 
 * order of precedence
 * -- use the preexisting logged in connection to CWMS database first.
 *--  After that, we can compare users.. if #2, then we can use dbi.conf, else db.conf
 */

public class JdbcConnection {
	
	/**
	 * Every subclass constructor must chain to this one, so no instance of this class or a
	 * subclass can be created, and all use goes through the static methods.
	 */
	protected JdbcConnection() throws Exception {
		throw new Exception("Cannot instantiate hec.db.JdbcConnection, use getConnection() method instead");
	}
	
	/**
	 * Oracle's embedded JVM reports a VM name that starts with "JServer", which is what tells
	 * in-database execution apart from a client JVM.
	 */
	public static boolean executingInOracleDatabase() {
		return System.getProperty("java.vm.name").startsWith("JServer");
	}
	
	/**
	 * CWMS_HOME is looked up as a system property first and then as an environment variable.
	 * dbi.properties is loaded again on every call. A missing key raises an Exception naming both
	 * the key and the file, and a missing or non-regular file raises FileNotFoundException.
	 */
	protected static String getCwmsDbiProperty(String propertyKey) throws Exception {
		String cwmsHome = System.getProperty("CWMS_HOME");
		if (cwmsHome == null) {
			cwmsHome = System.getenv("CWMS_HOME");
		}
		if (cwmsHome == null) {
			throw new Exception("CWMS_HOME is undefined.");
		}
		String dbiPropFilename = cwmsHome + "/config/properties/dbi.properties";
		Object dbiPropFile = Reflection.getConstructor("java.io.File", "java.lang.String").newInstance(dbiPropFilename);
		Object exists = Reflection.getMethod("java.io.File", "exists", Reflection.emptyParamTypes).invoke(dbiPropFile, Reflection.emptyParams);
		Object isFile = Reflection.getMethod("java.io.File", "isFile", Reflection.emptyParamTypes).invoke(dbiPropFile, Reflection.emptyParams);
		if ((Boolean)exists && (Boolean)isFile) {
			Object dbiProps = Reflection.getConstructor("java.util.Properties", Reflection.emptyParamTypes).newInstance(Reflection.emptyParams);
			Object fr = Reflection.getConstructor("java.io.FileReader", "java.io.File").newInstance(dbiPropFile);
			Reflection.getMethod("java.util.Properties", "load", "java.io.Reader").invoke(dbiProps, fr);
			Reflection.getMethod("java.io.FileReader", "close", Reflection.emptyParamTypes).invoke(fr, Reflection.emptyParams);
			String propertyValue = (String)Reflection.getMethod("java.util.Properties", "getProperty", "java.lang.String").invoke(dbiProps, propertyKey);
			if (propertyValue == null) {
				throw new Exception(propertyKey + " property not found in " + dbiPropFilename);
			}
			return propertyValue;
		}
		throw new FileNotFoundException("Cannot find $CWMS_HOME/config/properties/dbi.properties");
	}
	
	protected static String getCwmsDbUrl() throws Exception {
		return getCwmsDbiProperty("cwms.dbi.ConnectUsingUrl");
	}
	
	protected static String getCwmsOffice() throws Exception {
		return getCwmsDbiProperty("cwms.dbi.OfficeId");
	}
	
	/**
	 * The connection is read through Oracle's LogicalConnection getProperties. Any failure,
	 * including conn not being of that type, is swallowed, so callers get "<UNKNOWN>" instead of
	 * an exception.
	 */
	public static String getConnectionUrl(Object conn) {
		String       url   = null;
		try {
			Properties props = (Properties)Reflection.getMethod("oracle.jdbc.driver.LogicalConnection", "getProperties", Reflection.emptyParamTypes).invoke(conn, Reflection.emptyParams);
			url              = props.getProperty("connection_url");
		} catch (Throwable t) {}
		if (url == null) {
			url = "<UNKNOWN>";
		}
		return url;
	}
	
	protected static String[] getDbiDbUserAndPass() throws Exception {
		String user    = null;
		String pass    = null;
		String dbUrl   = getCwmsDbUrl();
		String connStr = dbUrl.indexOf("@") == -1 ? dbUrl : dbUrl.split("@")[1];
		
		
		String cwmsHome = System.getProperty("CWMS_HOME");
		if (cwmsHome == null) {
			cwmsHome = System.getenv("CWMS_HOME");
		}
		if (cwmsHome == null) {
			throw new Exception("CWMS_HOME is undefined.");
		}
		String dbiConfFilename = cwmsHome + "/config/properties/dbi.conf";
		Object dbiConfFile = Reflection.getConstructor("java.io.File", "java.lang.String").newInstance(dbiConfFilename);
		Object exists = Reflection.getMethod("java.io.File", "exists", Reflection.emptyParamTypes).invoke(dbiConfFile, Reflection.emptyParams);
		Object isFile = Reflection.getMethod("java.io.File", "isFile", Reflection.emptyParamTypes).invoke(dbiConfFile, Reflection.emptyParams);
		if ((Boolean)exists && (Boolean)isFile) {
			// The password file is closed in the finally block even when the entry lookup or one
			// of its getters throws.
			Object pwf = Reflection.getConstructor("hec.io.PasswordFile", new String[]{"java.lang.String", "boolean"}).newInstance(dbiConfFilename, false);
			try {
				Object pwe = Reflection.getMethod("hec.io.PasswordFile", "getEntry", "java.lang.String").invoke(pwf, connStr);
				user = (String)Reflection.getMethod("hec.lang.PasswordFileEntry", "getUserName", Reflection.emptyParamTypes).invoke(pwe, Reflection.emptyParams);
				pass = (String)Reflection.getMethod("hec.lang.PasswordFileEntry", "getPassword", Reflection.emptyParamTypes).invoke(pwe, Reflection.emptyParams);
			}
			finally {
				Reflection.getMethod("hec.io.PasswordFile", "close", Reflection.emptyParamTypes).invoke(pwf, Reflection.emptyParams);
			}
			String[] results = new String[2];
			results[0] = user;
			results[1] = pass;
			return results;
		}
		throw new FileNotFoundException("Cannot find $CWMS_HOME/config/properties/dbi.conf");
	}
	
	protected static String[] getPassAndUrl(String passwordFilename, String userName, String dbUrl) {
		String[] results = {null, null};
		String jdbcStr = "jdbc:oracle:thin:";
		String connStr = null;
		if (dbUrl == null || dbUrl.indexOf("@") == -1) {
			connStr = dbUrl;
		}
		else {
			// The limit of 2 keeps any later "@" inside the connect string instead of splitting it
			// again.
			String[] parts = dbUrl.split("@", 2);
			jdbcStr = parts[0];
			connStr = parts[1];
		}
		try {
			Object passwordFile = Reflection.getConstructor("java.io.File", "java.lang.String").newInstance(passwordFilename);
			Object exists = Reflection.getMethod("java.io.File", "exists", Reflection.emptyParamTypes).invoke(passwordFile, Reflection.emptyParams);
			Object isFile = Reflection.getMethod("java.io.File", "isFile", Reflection.emptyParamTypes).invoke(passwordFile, Reflection.emptyParams);
			if ((Boolean)exists && (Boolean)isFile) {
				Object pwf = Reflection.getConstructor("hec.io.PasswordFile", new String[]{"java.lang.String", "boolean"}).newInstance(passwordFilename, false);
				try {
					Vector entries = (Vector)Reflection.getMethod("hec.io.PasswordFile", "getEntries", Reflection.emptyParamTypes).invoke(pwf, Reflection.emptyParams);
					for (int i = 0; i < entries.size(); ++i) {
						// The entry at index 0 is never considered a match.
						if (i != 0) {
							Object pwe = entries.get(i);
							if (userName.equalsIgnoreCase((String)Reflection.getMethod("hec.lang.PasswordFileEntry", "getUserName", Reflection.emptyParamTypes).invoke(pwe, Reflection.emptyParams))) {
								// A null dbUrl leaves connStr null, so the first entry for the
								// user matches whatever its id.
								if (connStr == null || connStr.equalsIgnoreCase((String)Reflection.getMethod("hec.lang.PasswordFileEntry", "getId", Reflection.emptyParamTypes).invoke(pwe, Reflection.emptyParams))) {
									results[0] = (String)Reflection.getMethod("hec.lang.PasswordFileEntry", "getPassword", Reflection.emptyParamTypes).invoke(pwe, Reflection.emptyParams);
									results[1] = String.format("%s@%s", jdbcStr, (String)Reflection.getMethod("hec.lang.PasswordFileEntry", "getId", Reflection.emptyParamTypes).invoke(pwe, Reflection.emptyParams));
									break;
								}
							}
						}
					}
				}
				finally {
					Reflection.getMethod("hec.io.PasswordFile", "close", Reflection.emptyParamTypes).invoke(pwf, Reflection.emptyParams);
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return results;
    }
	
	/**
	 * Resolves a connection through the fallback chain in the order listed. It can return null if
	 * no source produces one.
	 */
	public static Connection getConnection() throws Exception {
		Connection conn = null;
		Object factory = null;
		if (executingInOracleDatabase()) {
			Object driver = Reflection.getConstructor("oracle.jdbc.driver.OracleDriver", Reflection.emptyParamTypes).newInstance(Reflection.emptyParams);
			conn          = (Connection)Reflection.getMethod("oracle.jdbc.driver.OracleDriver", "defaultConnection", Reflection.emptyParamTypes).invoke(driver, Reflection.emptyParams);
		}
		else {
			/*----------------------------------------------------*/
			/* attempt to establish from an existing login        */
			/*----------------------------------------------------*/
			try {
				// Only the first registered factory is tried, and it is cast as
				// wcds.dbi.OracleDataAccessFactory.
				Object instances = Reflection.getMethod("hec.db.ConnectionFactory", "getInstances", Reflection.emptyParamTypes).invoke(null, Reflection.emptyParams);
				Object iterator  = Reflection.getMethod("java.util.Collection", "iterator", Reflection.emptyParamTypes).invoke(instances, Reflection.emptyParams);
				factory = Reflection.getMethod("java.util.Iterator", "next", Reflection.emptyParamTypes).invoke(iterator, Reflection.emptyParams);
				if (factory != null) {
					try {
						conn = (Connection)Reflection.getMethod("wcds.dbi.OracleDataAccessFactory", "getPooledConnection", Reflection.emptyParamTypes).invoke(factory, Reflection.emptyParams);
					}
					catch (Throwable t) {
						// This RuntimeException is deliberately passed through the handlers below,
						// so a factory that exists but cannot hand out a pooled connection stops
						// the search instead of falling back.
						throw new RuntimeException("No client connections available.", t);
					}
				}
			}
			catch (RuntimeException re) {
				throw re;
			}
			catch (Exception e) {}
		}
		if (conn == null) {
			factory = null;
			boolean isCwmsUser = true;
			/*----------------------------------*/
			/* fetch user and $CWMS_HOME domain */
			/*----------------------------------*/
			String user     = System.getProperty("user.name");
			String cwmsHome = System.getProperty("CWMS_HOME", System.getenv("CWMS_HOME"));

			// A CWMS service account name must be exactly 8 characters: a letter, a digit, and
			// then "cwms" at positions 2–5 or "cwp"/"cwt" at positions 2–4. For example,
			// "q0cwmsxy" qualifies and "q0cwpabc" qualifies. The length test comes first, so the
			// short-circuit keeps substring and charAt within range.
			if (
				(user.length() != 8) ||
				(
					!user.substring(2, 6).equals("cwms") &&
					!user.substring(2, 5).equals("cwp") &&
					!user.substring(2, 5).equals("cwt")
				) ||
				!Character.isLetter(user.charAt(0)) ||
				!Character.isDigit(user.charAt(1))
			) {
				isCwmsUser = false;
			}
			if (isCwmsUser) {
				/*-------------------------------------------------------*/
				/* user must also match the last element of $CWMS_HOME   */
				/*-------------------------------------------------------*/
				String fs = System.getProperty("file.separator");
				// String.split takes a regular expression, so a lone backslash separator must be
				// escaped or the pattern would be invalid.
				if (fs.equals("\\")) {
					fs = "\\\\"; // escape backslash for regex
				}
				// split drops trailing empty strings, so "/opt/q0cwmsxy/" still yields "q0cwmsxy"
				// as the last element to compare with the user name.
				String[] parts = cwmsHome.split(fs);
				if (!parts[parts.length-1].equals(user)) {
					isCwmsUser = false;
				}
			} 
			
			if (isCwmsUser) {
				/*-----------------------*/
				/* use CWMS DBI property */
				/*-----------------------*/
				String[] userAndPass = getDbiDbUserAndPass();
				String dbiUser       = userAndPass[0];
				String pass          = userAndPass[1];
				String office        = getCwmsOffice();
				conn = getConnection(dbiUser, pass, office);
			}
			else {
				/*-------------------------------*/
				/* use db.conf in user's home    */
				/*-------------------------------*/
				String[] passAndUrl = {null, null};
				// Any failure here, such as a missing dbi.properties, leaves passAndUrl as nulls,
				// which sends control on to the Vue and ServerSuite attempts.
				try {
					String cwmsDbUrl = getCwmsDbUrl();
					String passwordFilename = String.format("%s/db.conf", System.getProperty("user.home"));
					passAndUrl = getPassAndUrl(passwordFilename, user, cwmsDbUrl);
				}
				catch (Throwable t) {}
				if (passAndUrl[0] != null) {
					String office = getCwmsOffice();
					// The arguments are ordered as URL, user, password, office, the same order
					// used when building login info in getConnection(dbUrl, user, pass, office).
					Object cli = Reflection.getConstructor("usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl", new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"}).newInstance(passAndUrl[1], user, passAndUrl[0], office);
					Object pool = Reflection.getMethod("usace.cwms.db.dao.util.connection.CwmsDbConnectionPool", "getInstance", Reflection.emptyParamTypes).invoke(null, Reflection.emptyParams);
					conn = (Connection)Reflection.getMethod("usace.cwms.db.dao.util.connection.CwmsDbConnectionPool", "getConnection", "usace.cwms.db.dao.util.connection.ConnectionLoginInfo").invoke(pool, cli);
				}
				else {
					/*----------------------------------------------------*/
					/* attempt logged in CWMS Vue, then ServerSuite login */
					/*----------------------------------------------------*/
					Object listSelection = Reflection.getMethod("hec.cwmsVue.CwmsListSelection", "getMainWindow", Reflection.emptyParamTypes).invoke(null, Reflection.emptyParams);
					if (listSelection != null) {
						Object dataManager = Reflection.getMethod("hec.dssgui.ListSelection", "getDataManager", Reflection.emptyParamTypes).invoke(listSelection, Reflection.emptyParams);
						factory = Reflection.getMethod("hec.cwmsVue.CwmsCombinedDataManager", "getDataAccessFactory", Reflection.emptyParamTypes).invoke(dataManager, Reflection.emptyParams);
						if (factory == null) {
							Reflection.getMethod("hec.cwmsVue.CwmsListSelection", "openDbi", "hec.cwmsVue.CwmsCombinedDataManager").invoke(listSelection, dataManager);
							factory = Reflection.getMethod("hec.cwmsVue.CwmsCombinedDataManager", "getDataAccessFactory", Reflection.emptyParamTypes).invoke(dataManager, Reflection.emptyParams);
						}
					}
					if (factory == null) {
						try {
							// Setting the Windows look and feel is best effort and is ignored
							// where it is unavailable.
							Reflection.getMethod("javax.swing.UIManager", "setLookAndFeel", "java.lang.String").invoke(null, "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
						} catch (Throwable t) {}
						Reflection.getMethod("hec.serversuite.ServerSuiteUtil", "login", new String[]{"java.lang.String", "hec.serversuite.data.ServerInfo", "java.util.List", "boolean"}).invoke(null, null, null, null, false);
						Object loginState = Reflection.getMethod("hec.serversuite.ServerSuiteUtil", "getState", Reflection.emptyParamTypes).invoke(null, Reflection.emptyParams);
						// The login state is compared with the LOGGED_IN constant by name, using
						// the string form of the returned state.
						if (String.format("%s", loginState).equals(Reflection.getField("hec.serversuite.data.ServerLoginState", "LOGGED_IN").getName())) {
							factory = Reflection.getMethod("hec.serversuite.ServerSuiteUtil", "getDataAccessFactory", Reflection.emptyParamTypes).invoke(null, Reflection.emptyParams);
						}
					}
					if (factory != null) {
						conn = (Connection)Reflection.getMethod("wcds.dbi.OracleDataAccessFactory", "getPooledConnection", Reflection.emptyParamTypes).invoke(factory, Reflection.emptyParams);
					}
				}
			}
		}
		return conn;
	}
	
	
	/**
	 * Uses the URL configured in dbi.properties.
	 */
	public static Connection getConnection(String user, String pass, String office) throws Exception {
		String dbUrl = getCwmsDbUrl();
		return getConnection(dbUrl, user, pass, office);
	}
	
	public static Connection getConnection(String dbUrl, String user, String pass, String office) throws Exception
	{
		Connection conn = null;
		// The pass argument is also treated as a password file path. If it names an existing file
		// with an entry for this user and URL, that entry's password and rebuilt URL replace the
		// arguments. Otherwise they are used unchanged.
		String[] passAndUrl = getPassAndUrl(pass, user, dbUrl);
		if (passAndUrl[0] != null) {
			pass  = passAndUrl[0];
			dbUrl = passAndUrl[1];
		}
		Class<?> cliClass = Class.forName("usace.cwms.db.dao.util.connection.ConnectionLoginInfo");
		Class<?> factoryImplClass = Class.forName("wcds.dbi.oracle.OracleDirectDataAccessFactoryImpl");
		DbConnection dbConnection = new DbConnection("db-oracle");
		if( dbConnection != null)
		{
		  // The DbConnection receives a lower-cased URL, while the login info set below keeps the
		  // URL's original case.
		  dbConnection.setDatabaseUrl(dbUrl.toLowerCase());
		  dbConnection.setUserName(user);
		  dbConnection.setSessionOfficeId(office);
		  dbConnection.setShowSecurityLogin(false);
		  dbConnection.setAlwaysShowSecurityLogin(false);
		  // A factory already registered for this DbConnection is reused, and connected first if
		  // needed. Otherwise an OracleDirectDataAccessFactoryImpl is built from the DbConnection.
		  DataAccessFactory factory = ConnectionFactory.getInstance(dbConnection);
		  if (factory == null) {
			  factory = (DataAccessFactory)factoryImplClass.getConstructor(dbConnection.getClass()).newInstance(dbConnection);
		  }
		  else if (!factory.isConnected()) {
			  factory.connect();
		  }
		  if (factory != null) {
		    ConnectionLoginInfo cli = new ConnectionLoginInfoImpl(dbUrl, user, pass, office);
		    // Login info is set before the final connect, so the factory connects with these
		    // credentials before a pooled connection is requested.
		    factoryImplClass.getMethod("setConnectionLoginInfo", cliClass).invoke(factory, cli);
		    factory.connect();
			conn = factory.getPooledConnection();
		  }
		}
		return conn;
	}
	
	/**
	 * Returns a pooled connection from the first registered factory whose session matches user,
	 * office and URL, or null if none matches. Each factory checked opens and releases one test
	 * connection.
	 */
	public static Connection retrieveConnection(String dbUrl, String user, String office) 
						throws DbConnectionException
	{
		DataAccessFactory output = null;
		for (DataAccessFactory factory : ConnectionFactory.getInstances())
		{
			if (isCorrectForFactory(factory, dbUrl, user, office)) {
				output = factory;
				break;
			}
		}
		Connection conn = null;
		if (output != null) {
			conn = output.getPooledConnection();
		}
		return conn;
	}
	
	/**
	 * Asks the factory's own session for its user and office through cwms_util, and compares them
	 * and the driver's URL with the arguments, ignoring case. A null from the database counts as a
	 * mismatch. SQL and runtime errors are wrapped in DbConnectionException, and the test
	 * connection is always handed back to the factory.
	 */
	private static boolean isCorrectForFactory(DataAccessFactory factory, String dbUrl, 
								String user, String office) throws DbConnectionException
	{
		boolean isValid = false;
		Connection conn = null;
		try{
			conn = factory.getPooledConnection();
			try(PreparedStatement stmt = conn.prepareStatement(
							"select cwms_util.get_user_id, cwms_util.user_office_id from dual")) {
				String sessionUserId;
				String sessionOfficeId;
				try(ResultSet rs = stmt.executeQuery()) {
					rs.next();
					sessionUserId = rs.getString(1);
					sessionOfficeId = rs.getString(2);
				}
			
			
			
				boolean isUserEqual = false;
				boolean isOfficeEqual = false;
				boolean isUrlEqual = false;
			
				if (sessionUserId != null)
					isUserEqual = sessionUserId.equalsIgnoreCase(user);
				if (sessionOfficeId != null)
					isOfficeEqual = sessionOfficeId.equalsIgnoreCase(office);
				String metaUrl = conn.getMetaData().getURL();
				if (metaUrl != null)
					isUrlEqual = dbUrl.equalsIgnoreCase(metaUrl);		
				isValid = isUserEqual && isOfficeEqual && isUrlEqual;
			
			}
			
		} catch (SQLException ex) {
			throw new DbConnectionException("SQL Exception occurred while retrieving user, office id, "
							+ "and URL from database.", ex);
		} catch (RuntimeException ex) {
			throw new DbConnectionException("Runtime exception occurred while checking database "
							+ "access factory for equality.\nInput variables:\n\tUser:"+user+"\n\t"
							+ "Db URL:"+dbUrl+"\n\tOffice:"+office, ex);
		} finally {
			if (conn != null)
				factory.closeConnection(conn, false);
		}		
		return isValid;
	}
	
	/**
	 * Null or already closed connections are left alone.
	 */
	public static void closeConnection(Connection conn) throws SQLException {
		if (conn != null && !conn.isClosed()) {
			// only the first registered factory is asked to release the connection
			for (DataAccessFactory factory : ConnectionFactory.getInstances()) {
				factory.closeConnection(conn, false);
				break;
			}
			// If the factory did not close the connection itself, it is closed directly so the
			// caller never gets back a connection that is still open.
			if (!conn.isClosed())
				conn.close();
		}
	}
}
