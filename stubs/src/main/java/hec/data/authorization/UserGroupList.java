// Stand-in for the host's user group list: one root user and the group domains by name.
package hec.data.authorization;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserGroupList implements Serializable
{
	private static final long serialVersionUID = 1L;
	private User rootUser;
	private final Map<Serializable, UserGroupDomain> domains = new LinkedHashMap<>();

	public User getRootUser() { return rootUser; }
	public void setRootUser(User rootUser) { this.rootUser = rootUser; }
	public Map<Serializable, UserGroupDomain> getUserGroupDomainMap() { return domains; }

	// The domain of that name, created empty when missing. Its key is its name.
	public UserGroupDomain getDomain(String domainName)
	{
		return domains.computeIfAbsent(domainName, k -> new UserGroupDomain(domainName));
	}
}
