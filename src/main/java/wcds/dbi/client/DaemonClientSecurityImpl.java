/*
 * Security for daemons: every login reports success without contacting a login server, no user
 * profile or default URL is kept, logon state is always false, and a DBI URL is always required.
 */
package wcds.dbi.client;

import hec.security.DefaultLoginSecurity;
import hec.security.LoginState;
import hec.security.UserProfile;

/**
 * A security implementation for daemons that handles no user login but simply
 * maintains the DBI selection
 */
public class DaemonClientSecurityImpl extends DefaultLoginSecurity implements DbiClientSecurity {	
	
	public DaemonClientSecurityImpl(String dbiUrl){
		super(dbiUrl);
	}
	
	public String getDefaultLoginUrl() {
		return null;
	}

	public UserProfile getDefaultUserProfile() {
		return null;
	}

	public UserProfile getClientUserProfile() {
		return null;
	}

	public boolean isLoggedOn() {
		return false;
	}


	@Override
	public boolean requiresDbiUrl() {
		return true;
	}


	/**
	 * Setting a default login URL has no effect.
	 */
	@Override
	public void setDefaultLoginUrl(String url) {
	}


	@Override
	public LoginState loginToDbi(RmiDbiWrapper dbiWrapper,
			String[] loginServerUrls) {
		return LoginState.SUCCESS;
	}


	/**
	 * Logout does nothing, since no session is held.
	 */
	@Override
	public void logoutFromDbi() {
	}

}
