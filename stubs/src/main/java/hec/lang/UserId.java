// Stand-in for the host suite's record of the current user id and session keys per server.
package hec.lang;

public class UserId {
	private static String _userId;

	/** Sets the user id from the system user name; with reset, also when one is already set. */
	public static synchronized void buildUserId(boolean reset) {
		if (reset || _userId == null) _userId = System.getProperty("user.name");
	}

	public static synchronized String getUserId() {
		if (_userId == null) buildUserId(false);
		return _userId;
	}

	// nothing here reads the session keys back
	public static synchronized void setUserId(String userId, String key) {
		_userId = userId;
	}

	public static synchronized void setUserId(String userId, String key, String appType) {
		_userId = userId;
	}

	public static synchronized void removeUserId(String userId, String appType) {}
}
