// Stand-in for the login server's base of its pluggable authentication services.
package hec.security;

import hec.data.authorization.UserGroupList;
import hec.data.session.SessionInfo;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

public abstract class BaseAuthenticationService {
	private final AuthenticationType authenticationType;

	protected BaseAuthenticationService(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public AuthenticationType getAuthenticationType() { return authenticationType; }

	public abstract void initializeService(AuthenticationServiceDefinition definition)
			throws AuthenticationServiceException;

	public abstract PasswordEntry authenticateUser(UserAuthenticationRequest request)
			throws AuthenticationServiceException;

	/** Ends the request's login; services add their own clean-up. */
	public void logout(UserAuthenticationRequest request) {
		Logger.getLogger(getClass().getName()).fine("logout " + request.getUserName());
	}

	public Optional<SessionInfo> getSessionInfo() { return Optional.empty(); }

	public abstract List<String> getAvailableLogins(String officeId) throws RemoteException;
	public abstract List<PasswordEntry> getPasswordEntries(String officeId) throws RemoteException;
	public abstract PasswordEntry getPasswordEntry(String userName);
	public abstract int getLoginFailureCount();
	public abstract int addPasswordEntry(PasswordEntry pe, String officeId) throws RemoteException;
	public abstract PasswordEntry deletePasswordEntry(PasswordEntry pe) throws RemoteException;
	public abstract int updatePasswordEntry(PasswordEntry pe, String officeId);
	public abstract boolean lockUser(String userName);
	public abstract boolean unlockUser(String userName);
	public abstract void reload();
	public abstract String getUserFullName(String userId);
	public abstract boolean changePassword(String userName, String newPassword);
	public abstract boolean isBackendUserDefined(String userName);
	public abstract UserGroupList getUserGroupList(String userName);
}
