// Stand-in for the host suite's record of the current user id and session keys per server.
package hec.lang;

import java.util.HashMap;
import java.util.Map;

public class UserId {
	private static String _userId;
	private static String _key;
	// server url (app type) -> {user id, key}
	private static final Map<String, String[]> _byApp = new HashMap<>();

	/** Sets the user id from the system user name; with reset, also when one is already set. */
	public static synchronized void buildUserId(boolean reset) {
		if (reset || _userId == null) {
			_userId = System.getProperty("user.name");
			_key = null;
		}
	}

	public static synchronized String getUserId() {
		if (_userId == null) buildUserId(false);
		return _userId;
	}

	public static synchronized void setUserId(String userId, String key) {
		_userId = userId;
		_key = key;
	}

	/** Records user id and session key for one server. */
	public static synchronized void setUserId(String userId, String key, String appType) {
		_byApp.put(appType, new String[]{userId, key});
	}

	public static synchronized void removeUserId(String userId, String appType) {
		String[] e = _byApp.get(appType);
		if (e != null && (userId == null || userId.equals(e[0]))) _byApp.remove(appType);
	}
}
