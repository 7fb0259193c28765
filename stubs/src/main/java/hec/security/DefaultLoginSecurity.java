// Stand-in for the host library's base of login securities; remembers the last login of the JVM.
package hec.security;

public class DefaultLoginSecurity {
	private static String lastLoginUrl;
	private static UserProfile lastUserProfile;
	private boolean assignDefaultUserKey;

	/** url: the server the subclass logs in for (kept by the subclass). */
	public DefaultLoginSecurity(String url) {
	}

	/** Records the given security's login URL and profile as the last login. */
	public static void loggedIn(DefaultLoginSecurity security) {
		if (security.getDefaultLoginUrl() != null) {
			lastLoginUrl = security.getDefaultLoginUrl();
		}
		lastUserProfile = security.getClientUserProfile();
	}

	public static String getLastLoginUrl() { return lastLoginUrl; }
	public static UserProfile getLastUserProfile() { return lastUserProfile; }

	public String getDefaultLoginUrl() { return null; }
	public UserProfile getClientUserProfile() { return null; }

	public void setAssignDefaultUserKey(boolean assignDefaultUserKey) { this.assignDefaultUserKey = assignDefaultUserKey; }
	public boolean getAssignDefaultUserKey() { return assignDefaultUserKey; }
}
