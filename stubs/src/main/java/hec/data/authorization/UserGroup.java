// Stand-in for the host's user group of one office, with its users by key.
package hec.data.authorization;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserGroup implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String description;
	private final String officeId;
	private final Map<Serializable, User> users = new LinkedHashMap<>();

	public UserGroup(String name, String description, String officeId)
	{
		this.name = name;
		this.description = description;
		this.officeId = officeId;
	}

	// Unique within a domain: office and group name.
	public Serializable getKey() { return officeId + "/" + name; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getOfficeId() { return officeId; }
	public User getUser(Serializable key) { return users.get(key); }
	public void addUser(User user) { users.put(user.getKey(), user); }
}
