// Stand-in for the login server's password entry (one user's login record).
package hec.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PasswordEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userName;
	private String password;
	private String userFullName;
	private long edipi;
	private String createdBy;
	private String dbUser;
	private String dbPassword;
	private final HashMap<Serializable, Serializable> pluginData = new HashMap<>();

	/** commentedOut (a disabled entry) is not kept: nothing here reads it. */
	public PasswordEntry(String userName, boolean commentedOut) {
		this.userName = userName;
	}

	/**
	 * Parses a permission line "createdBy|userName|fullName|edipi"; the database's line with the
	 * creator cut off ("|userName|fullName|edipi") gives no creator; fields after the EDIPI (the
	 * groups) are not kept. Missing fields stay empty, an empty EDIPI is 0.
	 */
	public static PasswordEntry parseLine(String line) {
		String[] f = line.split("\\|", -1);
		if (f.length < 2 || f[1].trim().isEmpty()) {
			throw new IllegalArgumentException("No user name in permission line: " + line);
		}
		PasswordEntry pe = new PasswordEntry(f[1].trim(), false);
		pe.createdBy = f[0].isEmpty() ? null : f[0];
		pe.userFullName = f.length > 2 ? f[2] : "";
		pe.edipi = f.length > 3 && !f[3].trim().isEmpty() ? Long.parseLong(f[3].trim()) : 0L;
		return pe;
	}

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getUserFullName() { return userFullName; }
	public long getEdipi() { return edipi; }
	public void setEdipi(long edipi) { this.edipi = edipi; }
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
	public String getDbUser() { return dbUser; }
	public void setDbUser(String dbUser) { this.dbUser = dbUser; }
	public String getDbPassword() { return dbPassword; }
	public void setDbPassword(String dbPassword) { this.dbPassword = dbPassword; }
	public Map<Serializable, Serializable> getPluginData() { return pluginData; }

	/** Entries are the same login when their user names match (case ignored). */
	@Override
	public boolean equals(Object o) {
		return o instanceof PasswordEntry && userName != null
				&& userName.equalsIgnoreCase(((PasswordEntry) o).userName);
	}

	@Override
	public int hashCode() {
		return userName == null ? 0 : userName.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return userName;
	}
}
