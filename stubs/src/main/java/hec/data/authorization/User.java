// Stand-in for the host's user entry of a user group (assignment of one user to one group).
package hec.data.authorization;

import java.io.Serializable;

public class User implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String userName;
	private final String userOfficeId;
	private boolean assigned;

	public User(String userName, String userOfficeId, boolean assigned)
	{
		this.userName = userName;
		this.userOfficeId = userOfficeId;
		this.assigned = assigned;
	}

	// The key is the user name, so one user has the same key in every group.
	public Serializable getKey() { return userName; }
	public String getUserOfficeId() { return userOfficeId; }
	public boolean isAssigned() { return assigned; }
	public void setAssigned(boolean assigned) { this.assigned = assigned; }
}
