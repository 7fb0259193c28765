// Stand-in for the login server: runs an authentication service and its plug-ins, keeps login sessions.
package standin;

import hec.csinterface.ControllableServer;
import hec.csinterface.ControllableServerEvent;
import hec.csinterface.ControllableServerListener;
import hec.csinterface.RmiLogin;
import hec.lang.UserManagementException;
import hec.security.ApplicationPermissionCollection;
import hec.security.AuthenticationServiceDefinition;
import hec.security.AuthenticationServiceException;
import hec.security.AuthenticationType;
import hec.security.BaseAuthenticationService;
import hec.security.PasswordEntry;
import hec.security.UserAuthenticationRequest;
import hec.security.UserProfile;
import hec.server.UserManagementAgent;
import hec.server.UserManagementEvent;
import hec.server.UserManagementListener;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bound as LoginServer. Settings: standin.login.service (authentication service class, default
 * OracleAuthenticationService), standin.login.plugins (comma-separated classes whose static
 * main(Object[]) is called with this server).
 */
public class LoginServer implements RmiLogin, UserManagementAgent, ControllableServer {
	private static final Logger LOG = Logger.getLogger(LoginServer.class.getName());
	private static final String DEFAULT_SERVICE = "wcds.dbi.plugins.loginserver.OracleAuthenticationService";
	private static LoginServer instance;

	private final String url;
	private final BaseAuthenticationService service;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // by session key
	private final Map<String, Integer> failures = new ConcurrentHashMap<>(); // by lower-case user name
	private final List<UserManagementListener> userListeners = new CopyOnWriteArrayList<>();
	private final List<ControllableServerListener> serverListeners = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();

	private static class Session {
		final UserProfile profile;
		final String host;
		final UserAuthenticationRequest request;
		final List<LoginCallback> callbacks = new CopyOnWriteArrayList<>();

		Session(UserProfile profile, String host, UserAuthenticationRequest request) {
			this.profile = profile;
			this.host = host;
			this.request = request;
		}
	}

	LoginServer(String url, BaseAuthenticationService service) {
		this.url = url;
		this.service = service;
	}

	/** Starts the service of the setting, binds this server as LoginServer in registry, then runs the plug-ins. */
	public static synchronized void start(Registry registry) throws Exception {
		stop();
		String cls = System.getProperty("standin.login.service", DEFAULT_SERVICE);
		BaseAuthenticationService service = (BaseAuthenticationService) Class.forName(cls).getConstructor().newInstance();
		service.initializeService(new AuthenticationServiceDefinition(cls));
		LoginServer server = new LoginServer("//localhost:" + port(registry) + "/LoginServer", service);
		registry.rebind("LoginServer", UnicastRemoteObject.exportObject(server, 0));
		instance = server;
		for (String plugin : System.getProperty("standin.login.plugins", "").split(",")) {
			if (!plugin.isBlank()) {
				Class.forName(plugin.trim()).getMethod("main", Object[].class).invoke(null, (Object) new Object[]{server});
			}
		}
		server.fire(ControllableServerEvent.SERVER_STARTED);
		LOG.info("Login server " + server.url + " runs " + cls);
	}

	/** Tells the server listeners of the shutdown and unexports the running server. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.fire(ControllableServerEvent.SERVER_SHUTDOWN);
			try {
				UnicastRemoteObject.unexportObject(instance, true);
			} catch (Exception e) {
				LOG.log(Level.FINE, "not exported", e);
			}
			instance = null;
		}
	}

	/** The running server, or null. */
	public static LoginServer get() { return instance; }

	/** True when a client on host has a login session. */
	public static boolean hasSession(String host) {
		LoginServer s = instance;
		return s != null && s.sessions.values().stream().anyMatch(x -> x.host.equals(host));
	}

	/** URL of the running login server ("//localhost:port/LoginServer"), none when not running. */
	public static String[] urls() {
		LoginServer s = instance;
		return s == null ? new String[0] : new String[]{s.url};
	}

	// the registry's port, from its endpoint; standin.rmi.port when that cannot be read
	private static String port(Registry registry) {
		Matcher m = Pattern.compile("endpoint:\\[[^\\]]*:(\\d+)\\]").matcher(String.valueOf(registry));
		return m.find() ? m.group(1) : System.getProperty("standin.rmi.port", "1099");
	}

	// also the DBI's caller address
	static String clientHost() {
		try {
			return RemoteServer.getClientHost();
		} catch (Exception e) {
			return "127.0.0.1"; // called in this JVM
		}
	}

	@Override
	public UserProfile login(String userName, String password, String appName) {
		String host = clientHost();
		UserAuthenticationRequest request = new UserAuthenticationRequest(userName, password, appName, host, url);
		PasswordEntry pe = null;
		try {
			pe = service.authenticateUser(request);
		} catch (AuthenticationServiceException e) {
			Throwable root = e;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			LOG.info("Login of " + userName + " failed: " + root.getMessage());
			LOG.log(Level.FINE, "login failure", e);
		}
		if (pe == null || !request.isAuthenticated()) {
			failures.merge(String.valueOf(userName).toLowerCase(), 1, Integer::sum);
			return null;
		}
		Integer failed = failures.remove(userName.toLowerCase());
		String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		// a different database account (CAC) logs in with the session key as well
		String dbSessionKey = pe.getDbUser() != null ? password : null;
		// no group permissions: the services here keep no user groups (getUserGroupList is unsupported)
		ApplicationPermissionCollection[] permissions = {new ApplicationPermissionCollection(appName, List.of())};
		UserProfile profile = new UserProfile(userName, key, userName, password, pe.getDbUser(), pe.getDbPassword(),
				dbSessionKey, permissions, failed == null ? 0 : failed, request.getDatabaseUrl());
		sessions.put(key, new Session(profile, host, request));
		return profile;
	}

	@Override
	public boolean logout(UserProfile profile) {
		Session s = profile == null ? null : sessions.get(profile.getKey());
		if (s == null || !s.profile.getUserId().equals(profile.getUserId())) {
			return false;
		}
		sessions.remove(profile.getKey());
		service.logout(s.request);
		for (LoginCallback cb : s.callbacks) {
			try {
				cb.sessionEnded(profile.getUserId());
			} catch (RemoteException e) {
				LOG.log(Level.FINE, "client callback gone", e);
			}
		}
		return true;
	}

	@Override
	public AuthenticationType getAuthenticationServiceType() { return service.getAuthenticationType(); }

	@Override
	public boolean addLoginCallback(UserProfile profile, LoginCallback callback) {
		Session s = sessions.get(profile.getKey());
		if (s == null) {
			return false;
		}
		s.callbacks.add(callback);
		return true;
	}

	@Override
	public void removeLoginCallback(LoginCallback callback) {
		for (Session s : sessions.values()) {
			s.callbacks.remove(callback);
		}
	}

	/** Adds the entry through the service and tells the user-management listeners. */
	public int addPasswordEntry(PasswordEntry pe, String officeId) throws RemoteException {
		int r = service.addPasswordEntry(pe, officeId);
		fire(UserManagementEvent.USER_ADDED, pe.getUserName());
		return r;
	}

	/** Deletes the entry through the service and tells the user-management listeners. */
	public PasswordEntry deletePasswordEntry(PasswordEntry pe) throws RemoteException {
		PasswordEntry r = service.deletePasswordEntry(pe);
		fire(UserManagementEvent.USER_DELETED, pe.getUserName());
		return r;
	}

	public BaseAuthenticationService getService() { return service; }

	@Override
	public void addUserManagementListener(UserManagementListener listener) { userListeners.add(listener); }

	@Override
	public void addControllableServerListener(ControllableServerListener listener) { serverListeners.add(listener); }

	private void fire(UserManagementEvent event, String userId) {
		for (UserManagementListener l : userListeners) {
			try {
				l.fireEvent(event, userId);
			} catch (UserManagementException e) {
				LOG.log(Level.WARNING, "user-management listener failed", e);
			}
		}
	}

	private void fire(ControllableServerEvent event) {
		for (ControllableServerListener l : serverListeners) {
			l.fireEvent(event);
		}
	}
}
