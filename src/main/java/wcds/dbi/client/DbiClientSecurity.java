package wcds.dbi.client;

import hec.security.LoginState;
import hec.security.UserProfile;

/**
 * Implemented both by a dialog-based login and by a daemon variant that performs no login and
 * returns null profiles.
 */
public interface DbiClientSecurity
{

	/**
	 * Check with login server for network capable version of login.
	 */
	public LoginState loginToDbi(RmiDbiWrapper dbiWrapper, String[] loginServerUrls);
	/**
	 * @return the user profile logged into.  Client should use this to extract
	 * name so that it can be seen by the user or other clients.
	 */
	public UserProfile getClientUserProfile();
	public void logoutFromDbi();
	/**
	 * May be a no-op, as in the daemon implementation.
	 */
	public void setDefaultLoginUrl(String url);
	public String getDefaultLoginUrl();
	
	/**
	 * May return null when no default profile is kept.
	 */
	public UserProfile getDefaultUserProfile();
	
	public boolean isLoggedOn();
	/**
	 * will be called by client to determine whether to create dialog with dbi Url field
	 */
	public boolean requiresDbiUrl();
	
	
	/**
	 * @param assignDefaultUserKey set true if the default user account is 
	 * associated with a default access key.
	 */
	public void setAssignDefaultUserKey(boolean assignDefaultUserKey);
}
