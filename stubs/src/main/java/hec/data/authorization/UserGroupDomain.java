// Stand-in for the host's user group domain: named set of user groups by key.
package hec.data.authorization;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserGroupDomain implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String domainName;
	private final Map<Serializable, UserGroup> groups = new LinkedHashMap<>();

	public UserGroupDomain(String domainName) { this.domainName = domainName; }

	public String getDomainName() { return domainName; }
	public Map<Serializable, UserGroup> getUserGroupMap() { return groups; }
	public UserGroup getUserGroup(Serializable key) { return groups.get(key); }
	public void addUserGroup(UserGroup group) { groups.put(group.getKey(), group); }
}
