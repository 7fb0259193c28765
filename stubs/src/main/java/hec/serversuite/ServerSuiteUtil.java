// Stand-in for the server suite's login of a host application and its database access.
package hec.serversuite;

import hec.csinterface.RmiLogin;
import hec.db.ConnectionFactory;
import hec.db.DataAccessFactory;
import hec.db.DbConnection;
import hec.login.gui.ClientLoginDialog;
import hec.rmi.Naming;
import hec.security.UserProfile;
import hec.serversuite.data.ClientServerInfo;
import hec.serversuite.data.ServerInfo;
import hec.serversuite.data.ServerLoginState;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import usace.cwms.db.dao.util.connection.ConnectionLoginInfoImpl;
import wcds.dbi.DbiProperties;
import wcds.dbi.OracleDataAccessFactory;

public class ServerSuiteUtil {
	private static final Logger LOG = Logger.getLogger(ServerSuiteUtil.class.getName());
	private static ServerLoginState state = ServerLoginState.LOGGED_OUT;
	private static UserProfile profile;
	private static ServerInfo server;
	private static DataAccessFactory factory;

	/**
	 * Logs in to the login server (bound as LoginServer) of server, else of the first of servers,
	 * else of the registry that cwms.dbi.server names. dbi.user.name/dbi.user.pass
	 * are tried first; without them or when they fail, the login
	 * dialog opens unless quiet.
	 */
	public static synchronized void login(String appName, ServerInfo server, List<ServerInfo> servers, boolean quiet) {
		List<ServerInfo> list = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
		if (server != null && !list.contains(server)) {
			list.add(0, server);
		}
		if (list.isEmpty() && System.getProperty("cwms.dbi.server") != null) {
			ServerInfo dbi = new ClientServerInfo(System.getProperty("cwms.dbi.server"));
			if (dbi.getHost() != null) {
				ServerInfo s = new ServerInfo();
				s.setHost(dbi.getHost());
				s.setPort(dbi.getPort().toString());
				s.setDisplayName(s.getUrl());
				list.add(s);
			}
		}
		ServerInfo selected = server != null ? server : list.isEmpty() ? null : list.get(0);
		String app = appName == null ? "ServerSuite" : appName;
		String user = System.getProperty("dbi.user.name");
		String password = System.getProperty("dbi.user.pass");
		UserProfile p = null;
		if (selected != null && user != null && password != null) {
			try {
				p = loginServer(selected).login(user, password, app);
			} catch (Exception e) {
				LOG.log(Level.INFO, "Login to " + selected.getUrl() + " failed", e);
			}
		}
		if (p == null && !quiet) {
			ClientLoginDialog d = new ClientLoginDialog();
			d.setAppName(app);
			d.setLabel(app + " Login");
			d.fillForm(list);
			d.setSelectedServer(selected);
			d.setUsername(user == null ? System.getProperty("user.name") : user);
			d.setVisible(true);
			if (!d.isCanceled()) {
				p = d.getUserProfile();
				selected = d.getSelectedServer();
			}
			d.dispose();
		}
		logout();
		profile = p;
		ServerSuiteUtil.server = p == null ? null : selected;
		state = p == null ? ServerLoginState.LOGIN_FAILED : ServerLoginState.LOGGED_IN;
	}

	/** Ends the current login on its login server. */
	public static synchronized void logout() {
		if (profile != null) {
			try {
				loginServer(server).logout(profile);
			} catch (Exception e) {
				LOG.log(Level.INFO, "Logout from " + server.getUrl() + " failed", e);
			}
		}
		if (factory != null) {
			factory.close();
			factory = null;
		}
		profile = null;
		server = null;
		state = ServerLoginState.LOGGED_OUT;
	}

	private static RmiLogin loginServer(ServerInfo s) throws Exception {
		return (RmiLogin) Naming.lookup(s.getUrl() + RemoteServerEnum.LOGIN_SERVER.getRemoteName());
	}

	public static ServerLoginState getState() { return state; }

	/** Profile of the current login, or null. */
	public static UserProfile getUserProfile() { return profile; }

	/** The server logged in to ("//host:port"), or null. */
	public static ServerInfo getServer() { return server; }

	/**
	 * The data access factory for the logged-in user on the database of the login (or of
	 * cwms.dbi.ConnectUsingUrl) and office cwms.dbi.OfficeId, not connected here; null when not logged in or on failure.
	 */
	public static synchronized DataAccessFactory getDataAccessFactory() {
		if (state != ServerLoginState.LOGGED_IN) {
			return null;
		}
		if (factory == null) {
			String url = profile.getDatabaseUrl() != null ? profile.getDatabaseUrl() : DbiProperties.getProperty("cwms.dbi.ConnectUsingUrl");
			String office = DbiProperties.getProperty("cwms.dbi.OfficeId");
			boolean dbAccount = profile.getdbUserName() != null;
			DbConnection dbc = new DbConnection("db-oracle");
			dbc.setDatabaseUrl(url);
			dbc.setUserName(profile.getUserName());
			dbc.setSessionOfficeId(office);
			dbc.setShowSecurityLogin(false);
			dbc.setAlwaysShowSecurityLogin(false);
			try {
				OracleDataAccessFactory f = (OracleDataAccessFactory) ConnectionFactory.newInstance(dbc);
				f.getDatabaseClient().setConnectionLoginInfo(new ConnectionLoginInfoImpl(url,
						dbAccount ? profile.getdbUserName() : profile.getUserName(),
						dbAccount ? profile.getdbPassword() : profile.getPassword(), office, profile.getDbSessionKey()));
				factory = f;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "No database access for " + profile.getUserName(), e);
			}
		}
		return factory;
	}
}
