// Stand-in for the database server: an in-memory store loaded from a plain text seed file, with a JDBC face.
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Seed file: one record per line, fields split by ';', blank lines and lines starting with '#' skipped.
 * <pre>
 * url;JDBC_URL                        only this URL reaches the database (any URL when absent)
 * office;OFFICE                       the database's own office
 * user;id;password;full name;edipi;office;account Y/N;created by;locked offices (comma list)
 * group;office;domain;group name;description;members (comma list)
 * service;user;password;duration     service credentials (no duration: only the 2-parameter procedure exists)
 * location;name;office (not kept);latitude;longitude;elevation;description
 * ts;tsId;units;first time (ISO instant);interval minutes;values (comma list)
 * </pre>
 */
public final class Database
{
	public static final String SEED_PROPERTY = "standin.db.seed";
	private static Database _instance;

	private String _url, _dbOffice;
	private String[] _service;
	private final Map<String, User> _users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<Group> _groups = new ArrayList<>();
	private final Map<String, Location> _locations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, TreeMap<Long, double[]>> _series = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> _units = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> _sessionKeys = new HashMap<>();
	private final List<AppSession> _appSessions = new ArrayList<>();

	public static final class User
	{
		public final String id;
		public String password, fullName, office, createdBy;
		public long edipi;
		public boolean account;
		public final Set<String> lockedOffices = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		User(String id) { this.id = id; }
	}

	public static final class Group
	{
		public final String office, domain, name, description;
		public final Set<String> members = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		Group(String office, String domain, String name, String description)
		{
			this.office = office;
			this.domain = domain;
			this.name = name;
			this.description = description;
		}
	}

	public static final class Location
	{
		public final String name, description;
		public final double latitude, longitude, elevation;

		Location(String name, double latitude, double longitude, double elevation, String description)
		{
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.elevation = elevation;
			this.description = description;
		}
	}

	// values of one time series in a window, in time order (times in ms)
	public static final class Series
	{
		public final String units;
		public final long[] times;
		public final double[] values;
		public final int[] quality;

		Series(String units, long[] times, double[] values, int[] quality)
		{
			this.units = units;
			this.times = times;
			this.values = values;
			this.quality = quality;
		}
	}

	// an application login recorded by the database (logoutTime 0 while open)
	public static final class AppSession
	{
		public final String uuid, application;
		public final long edipi;
		public long logoutTime;

		AppSession(long edipi, String application)
		{
			this.uuid = UUID.randomUUID().toString();
			this.edipi = edipi;
			this.application = application;
		}
	}

	// who a JDBC connection acts for: conn.unwrap(Database.Session.class)
	public static final class Session
	{
		public final Database db;
		public final String url, user, office;

		Session(Database db, String url, String user, String office)
		{
			this.db = db;
			this.url = url;
			this.user = user;
			this.office = office;
		}
	}

	/** The store loaded from the seed file named by standin.db.seed (loaded on first use). */
	public static synchronized Database get()
	{
		if (_instance == null)
		{
			String seed = System.getProperty(SEED_PROPERTY);
			if (seed == null) throw new IllegalStateException(SEED_PROPERTY + " is not set");
			try
			{
				_instance = load(Paths.get(seed));
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot read seed file " + seed + ": " + e.getMessage(), e);
			}
		}
		return _instance;
	}

	/** Forgets the loaded store; the next get() reads the seed file again. */
	public static synchronized void reset()
	{
		_instance = null;
	}

	public static Database load(Path seed) throws IOException
	{
		Database db = new Database();
		int n = 0;
		for (String line : Files.readAllLines(seed))
		{
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			try
			{
				db.add(line.split(";", -1));
			}
			catch (RuntimeException e)
			{
				throw new IOException(seed + " line " + n + ": " + e, e);
			}
		}
		return db;
	}

	private static String f(String[] f, int i)
	{
		return i < f.length ? f[i].trim() : "";
	}

	private static List<String> list(String s)
	{
		List<String> l = new ArrayList<>();
		for (String p : s.split(","))
			if (!p.trim().isEmpty()) l.add(p.trim());
		return l;
	}

	private void add(String[] f)
	{
		switch (f[0].trim())
		{
			case "url":
				_url = f(f, 1);
				break;
			case "office":
				_dbOffice = f(f, 1);
				break;
			case "user":
				User u = new User(f(f, 1));
				u.password = f(f, 2).isEmpty() ? null : f(f, 2);
				u.fullName = f(f, 3);
				u.edipi = f(f, 4).isEmpty() ? 0 : Long.parseLong(f(f, 4));
				u.office = f(f, 5);
				u.account = !f(f, 6).equalsIgnoreCase("N");
				u.createdBy = f(f, 7);
				u.lockedOffices.addAll(list(f(f, 8)));
				_users.put(u.id, u);
				break;
			case "group":
				Group g = new Group(f(f, 1), f(f, 2), f(f, 3), f(f, 4));
				g.members.addAll(list(f(f, 5)));
				_groups.add(g);
				break;
			case "service":
				_service = new String[] {f(f, 1), f(f, 2), f(f, 3)};
				break;
			case "location":
				_locations.put(f(f, 1), new Location(f(f, 1), Double.parseDouble(f(f, 3)),
						Double.parseDouble(f(f, 4)), Double.parseDouble(f(f, 5)), f(f, 6)));
				break;
			case "ts":
				List<String> vals = list(f(f, 5));
				long t0 = Instant.parse(f(f, 3)).toEpochMilli(), step = Long.parseLong(f(f, 4)) * 60000L;
				long[] times = new long[vals.size()];
				double[] values = new double[vals.size()];
				for (int i = 0; i < times.length; i++)
				{
					times[i] = t0 + i * step;
					values[i] = Double.parseDouble(vals.get(i));
				}
				storeTs(f(f, 1), f(f, 2), times, values, null);
				break;
			default:
				throw new IllegalArgumentException("unknown record kind '" + f[0] + "'");
		}
	}

	/** The only URL that reaches this database (null: any). */
	public String url() { return _url; }

	public String dbOffice() { return _dbOffice; }

	// ---- users, groups, permissions -----------------------------------------------------

	public synchronized User user(String id)
	{
		return id == null ? null : _users.get(id);
	}

	public synchronized List<User> users()
	{
		return new ArrayList<>(_users.values());
	}

	public synchronized User userByEdipi(long edipi)
	{
		for (User u : _users.values())
			if (edipi != 0 && u.edipi == edipi) return u;
		return null;
	}

	/** Gives the user (made when unknown) a database account at the office, in the named groups of that office. */
	public synchronized User createUser(String id, List<String> groupNames, String office, String createdBy)
	{
		User u = _users.computeIfAbsent(id, User::new);
		u.account = true;
		if (u.office == null || u.office.isEmpty()) u.office = office;
		if (u.createdBy == null || u.createdBy.isEmpty()) u.createdBy = createdBy;
		for (Group g : _groups)
			if (g.office.equalsIgnoreCase(office) && groupNames.stream().anyMatch(g.name::equalsIgnoreCase)) g.members.add(u.id);
		return u;
	}

	public synchronized boolean deleteUser(String id)
	{
		User u = _users.remove(id);
		if (u == null) return false;
		for (Group g : _groups) g.members.remove(id);
		_sessionKeys.values().removeIf(id::equalsIgnoreCase);
		return true;
	}

	/** Live list; change it only while holding this database's lock. */
	public synchronized List<Group> groups()
	{
		return _groups;
	}

	/** "NO ACCOUNT", "LOCKED" or "UNLOCKED" for the user at the office. */
	public synchronized String state(String id, String office)
	{
		User u = user(id);
		if (u == null || !u.account) return "NO ACCOUNT";
		return u.lockedOffices.contains(office) ? "LOCKED" : "UNLOCKED";
	}

	/**
	 * Permission line "createdBy|userId|fullName|edipi|group,group" of a user with an account who is in a group
	 * of the office, or null. With forLogin, a user locked at the office has none.
	 */
	public synchronized String permissionLine(String id, String office, boolean forLogin)
	{
		User u = user(id);
		if (u == null || !u.account || (forLogin && u.lockedOffices.contains(office))) return null;
		List<String> names = new ArrayList<>();
		for (Group g : _groups)
			if (g.office.equalsIgnoreCase(office) && g.members.contains(u.id)) names.add(g.name);
		if (names.isEmpty()) return null;
		return (u.createdBy == null ? "" : u.createdBy) + "|" + u.id + "|" + (u.fullName == null ? "" : u.fullName) + "|" + u.edipi
				+ "|" + String.join(",", names);
	}

	/** The permission lines of every user of the office. */
	public synchronized List<String> permissionLines(String office)
	{
		List<String> lines = new ArrayList<>();
		for (User u : _users.values())
		{
			String l = permissionLine(u.id, office, false);
			if (l != null) lines.add(l);
		}
		return lines;
	}

	// ---- session keys, service credentials, application sessions -------------------------

	public synchronized String newSessionKey(String userId)
	{
		String key = UUID.randomUUID().toString().replace("-", "");
		_sessionKeys.put(key, userId);
		return key;
	}

	/** The user a session key was issued to, or null. */
	public synchronized String sessionUser(String key)
	{
		return key == null ? null : _sessionKeys.get(key);
	}

	public synchronized boolean removeSessionKey(String key)
	{
		return _sessionKeys.remove(key) != null;
	}

	/** {user, password, duration} or null when the seed has none. */
	public synchronized String[] serviceCredentials()
	{
		return _service == null ? null : _service.clone();
	}

	public synchronized AppSession applicationLogin(long edipi, String application)
	{
		AppSession s = new AppSession(edipi, application);
		_appSessions.add(s);
		return s;
	}

	/** Records the logout of the session with this id; null when unknown. */
	public synchronized AppSession applicationLogout(String uuid)
	{
		for (AppSession s : _appSessions)
			if (s.uuid.equals(uuid))
			{
				s.logoutTime = System.currentTimeMillis();
				return s;
			}
		return null;
	}

	public synchronized List<AppSession> appSessions()
	{
		return new ArrayList<>(_appSessions);
	}

	// ---- locations and time series ------------------------------------------------------

	/** The location with this name (case ignored), or null. */
	public synchronized Location location(String name)
	{
		return name == null ? null : _locations.get(name);
	}

	/** Stores the values, replacing those at the same times (quality null: all 0). */
	public synchronized void storeTs(String tsId, String units, long[] times, double[] values, int[] quality)
	{
		TreeMap<Long, double[]> m = _series.computeIfAbsent(tsId, k -> new TreeMap<>());
		if (units != null) _units.put(tsId, units);
		for (int i = 0; i < times.length; i++)
			m.put(times[i], new double[] {values[i], quality == null ? 0 : quality[i]});
	}

	/** The values from start to end (both included), or null for an unknown series. */
	public synchronized Series retrieveTs(String tsId, long start, long end)
	{
		TreeMap<Long, double[]> m = _series.get(tsId);
		if (m == null) return null;
		Map<Long, double[]> w = m.subMap(start, true, end, true);
		long[] t = new long[w.size()];
		double[] v = new double[t.length];
		int[] q = new int[t.length];
		int i = 0;
		for (Map.Entry<Long, double[]> e : w.entrySet())
		{
			t[i] = e.getKey();
			v[i] = e.getValue()[0];
			q[i++] = (int)e.getValue()[1];
		}
		return new Series(_units.get(tsId), t, v, q);
	}

	// ---- JDBC face ------------------------------------------------------------------------

	private static SQLException logonDenied()
	{
		return new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
	}

	/**
	 * Checks a login: the URL must be this database's; user and password must be a user's with an account (or a
	 * session key issued to that user as password), or the service credentials. With a session key the session
	 * acts for the key's user.
	 */
	public synchronized Session open(String url, String user, String password, String office, String sessionKey) throws SQLException
	{
		if (_url != null && !_url.equalsIgnoreCase(url))
			throw new SQLException("ORA-12514: no database listening at " + url, "08001", 12514);
		if (user == null || password == null) throw logonDenied();
		String sessionUser;
		if (_service != null && _service[0].equalsIgnoreCase(user) && _service[1].equals(password))
		{
			sessionUser = _service[0];
		}
		else
		{
			User u = user(user);
			if (u == null || !u.account || !(password.equals(u.password) || u.id.equalsIgnoreCase(_sessionKeys.get(password))))
				throw logonDenied();
			sessionUser = u.id;
		}
		if (sessionKey != null)
		{
			sessionUser = _sessionKeys.get(sessionKey);
			if (sessionUser == null) throw logonDenied();
		}
		if (office == null) office = user(sessionUser) != null ? user(sessionUser).office : _dbOffice;
		return new Session(this, url, sessionUser, office);
	}

	/** A JDBC connection for the login (see open), running only the SQL the project uses. */
	public Connection connect(String url, String user, String password, String office, String sessionKey) throws SQLException
	{
		return proxy(Connection.class, new Conn(open(url, user, password, office, sessionKey)));
	}

	private static <T> T proxy(Class<T> type, InvocationHandler h)
	{
		return type.cast(Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] {type}, h));
	}

	private static Object objectMethod(Object p, Method m, Object[] a, String name)
	{
		switch (m.getName())
		{
			case "toString": return name;
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			default: return null;
		}
	}

	private static SQLException unsupported(Method m)
	{
		return new SQLFeatureNotSupportedException(m.getName() + " is not supported by the database stand-in");
	}

	// the statements the project runs, whitespace and case aside
	private static final List<String> SQL = Arrays.asList(
			"begin cwms_sec.get_user_credentials(?,?,?); end;",
			"begin cwms_sec.get_service_credentials(?,?,?); end;",
			"begin cwms_sec.get_service_credentials(?,?); end;",
			"begin cwms_sec.remove_session_key(?); end;",
			"begin cwms_sec.update_edipi(?,?); end;",
			"select cwms_util.get_user_id, cwms_util.user_office_id from dual");

	private final class Conn implements InvocationHandler
	{
		final Session _s;
		boolean _closed;

		Conn(Session s) { _s = s; }

		@Override
		public Object invoke(Object p, Method m, Object[] a) throws Throwable
		{
			if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a, "standin connection " + _s.user + "@" + _s.url);
			switch (m.getName())
			{
				case "close": _closed = true; return null;
				case "isClosed": return _closed;
				case "unwrap":
					if (((Class<?>)a[0]).isInstance(_s)) return _s;
					throw new SQLException("Not a wrapper for " + a[0]);
				default: break;
			}
			if (_closed) throw new SQLException("Connection is closed", "08003");
			switch (m.getName())
			{
				case "prepareStatement":
				case "prepareCall":
					int kind = SQL.indexOf(((String)a[0]).trim().replaceAll("\\s+", " ").toLowerCase());
					if (kind < 0) throw new SQLException("ORA-00900: invalid SQL statement: " + a[0], "42000", 900);
					return proxy(CallableStatement.class, new Stmt(_s, kind));
				case "getMetaData":
					return proxy(DatabaseMetaData.class, (q, mm, aa) -> {
						if (mm.getDeclaringClass() == Object.class) return objectMethod(q, mm, aa, "standin metadata");
						if (mm.getName().equals("getURL")) return _s.url;
						throw unsupported(mm);
					});
				// the store has no transactions: its changes take effect at once
				case "commit": case "rollback": return null;
				default: throw unsupported(m);
			}
		}
	}

	private final class Stmt implements InvocationHandler
	{
		final Session _s;
		final int _kind;
		final Map<Integer, Object> _in = new HashMap<>(), _out = new HashMap<>();
		ResultSet _rs;
		boolean _closed;

		Stmt(Session s, int kind)
		{
			_s = s;
			_kind = kind;
		}

		@Override
		public Object invoke(Object p, Method m, Object[] a) throws Throwable
		{
			if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a, "standin statement " + SQL.get(_kind));
			String n = m.getName();
			if (n.equals("close")) { _closed = true; return null; }
			if (_closed) throw new SQLException("Statement is closed");
			if (n.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer)
			{
				_in.put((Integer)a[0], a[1]);
				return null;
			}
			switch (n)
			{
				case "registerOutParameter": return null;
				case "execute": run(); return _rs != null;
				case "executeQuery":
					run();
					if (_rs == null) throw new SQLException("Not a query: " + SQL.get(_kind));
					return _rs;
				case "getString":
					Object o = _out.get(a[0]);
					return o == null ? null : o.toString();
				default: throw unsupported(m);
			}
		}

		private String inString(int i)
		{
			Object o = _in.get(i);
			return o == null ? null : o.toString();
		}

		private void run() throws SQLException
		{
			Database db = Database.this;
			_out.clear();
			switch (_kind)
			{
				case 0: // EDIPI in; user id and a new session key out (nulls for an unknown EDIPI)
					Object e = _in.get(1);
					User u = db.userByEdipi(e == null ? 0 : ((Number)e).longValue());
					if (u != null && u.account)
					{
						_out.put(2, u.id);
						_out.put(3, db.newSessionKey(u.id));
					}
					break;
				case 1:
				case 2:
					String[] c = db.serviceCredentials();
					if (c == null) throw new SQLException("ORA-20999: no service credentials", "72000", 20999);
					if (_kind == 1 && c[2].isEmpty())
						throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'GET_SERVICE_CREDENTIALS'", "65000", 6550);
					_out.put(1, c[0]);
					_out.put(2, c[1]);
					if (_kind == 1) _out.put(3, c[2]);
					break;
				case 3:
					db.removeSessionKey(inString(1));
					break;
				case 4:
					synchronized (db)
					{
						User t = db.user(inString(1));
						if (t == null) throw new SQLException("ORA-20001: user " + inString(1) + " does not exist", "72000", 20001);
						t.edipi = ((Number)_in.get(2)).longValue();
					}
					break;
				default:
					_rs = resultSet(new Object[] {_s.user, _s.office});
			}
		}
	}

	private static ResultSet resultSet(Object[]... rows)
	{
		int[] at = {-1};
		return proxy(ResultSet.class, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a, "standin result set");
			switch (m.getName())
			{
				case "next": return ++at[0] < rows.length;
				case "close": return null;
				case "getString":
					if (at[0] < 0 || at[0] >= rows.length) throw new SQLException("No current row");
					Object o = rows[at[0]][(Integer)a[0] - 1];
					return o == null ? null : o.toString();
				default: throw unsupported(m);
			}
		});
	}
}
