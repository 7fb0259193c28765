/*
 * Logs a client into the DBI and keeps the resulting session state. loginToDbi first tries a
 * silent login through DbiLoginDialog.logUserIn(true) when remembered credentials point at one of
 * the offered servers, and otherwise shows the dialog. On success it registers the user id for the
 * DBI URL, and setActionCallBack registers it again for the login server URL. setLoginCallBack
 * then looks up the login server and attaches a callback service to it. logoutFromDbi later uses
 * the stored login server, profile and callback to undo those registrations, so it only has effect
 * after a successful loginToDbi.
 */
package wcds.dbi.client;

import hec.appInterface.AppDaddy;
import hec.appInterface.Application;
import hec.callback.services.ClientCallbackService;
import hec.client.ClientApp;
import hec.client.ClientLoginCallbackImpl;
import hec.client2.LoginUtil;
import hec.csinterface.RmiLogin;
import hec.lang.ClientAppCheck;
import hec.lang.UserId;
import hec.security.DefaultLoginSecurity;
import hec.security.LoginState;
import hec.security.UserProfile;
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.ClientServerInfo;
import hec.serversuite.data.ServerInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import rma.util.RMAIO;

import wcds.lang.WcdsProperties;

/**
 * This class controls the login process for all clients trying to access the DBI.
 */
public class DbiClientSecurityImpl extends DefaultLoginSecurity implements DbiClientSecurity
{	
	/**
	 * Created in setLoginCallBack and unbound and cleared in logoutFromDbi.
	 */
	ClientLoginCallbackImpl m_loginCallBack = null;
	/**
	 * Profile from the latest login; it wins over every other source in getClientUserProfile.
	 */
	UserProfile m_userProfile = null;
	/**
	 * Set by setLoginCallBack; logoutFromDbi only calls the server logout when this is non-null.
	 */
	RmiLogin    m_loginServer = null;
	String      m_dbiUrl      = null;
	String      m_loginUrl    = null;
	/**
	 * Set true only by a successful loginToDbi, and reset only when the login server accepts the
	 * logout.
	 */
	boolean		m_loggedIn	  = false;
	String		m_defaultLoginURL = null;
	UserProfile  m_defaultUserProfile = null;

	public DbiClientSecurityImpl(String dbiUrl)
	{
		super(dbiUrl);  
		// Stored in the form returned by RMAIO.getIPUrl, so the UserId entries registered and
		// removed under this key use one spelling of the URL.
		m_dbiUrl = RMAIO.getIPUrl(dbiUrl);		
	}
	
	public boolean isLoggedOn()
	{
		return m_loggedIn;
		
	}

	public void setDefaultLoginUrl(String url)
	{
		m_defaultLoginURL = url;
	}
	
	public String getDefaultLoginUrl()
	{
		return m_defaultLoginURL;
	}

	public UserProfile getDefaultUserProfile()
	{
		// Delegates to getClientUserProfile, so it follows the same lookup order rather than
		// reading a separate field.
		return getClientUserProfile();
	}

/**
 * Return UserProfile for the JVM.
 *
 * Find the userProfile in the following order:
 * 1) From userProfile setup via call to logUserIn
 * 2) From ServerSuiteUtil.getUserProfile()
 * 3) From the ClientApp.app().getUserProfile();
 */
	public UserProfile getClientUserProfile()
	{
		if(m_userProfile != null)
			return m_userProfile;

		if(null != ServerSuiteUtil.getUserProfile())
		{
			return ServerSuiteUtil.getUserProfile();
		}
		
		if( ! ClientAppCheck.haveClientApp())
		{
			return null;
		}

		return ClientApp.app().getUserProfile();
	
	}
	
	public void logoutFromDbi()
	{
		// Does nothing unless a login succeeded, so repeated calls are harmless.
		if(! m_loggedIn)
			return;
		if(m_loginServer != null)
		{
			try 
			{
				// The ids and fields are cleared only when the server reports the logout
				// succeeded; on false or a RemoteException the client stays marked as logged in.
				if(m_loginServer.logout(m_userProfile))
				{
					UserId.removeUserId(m_userProfile.getUserId(),m_loginUrl);
					UserId.removeUserId(m_userProfile.getUserId(),m_dbiUrl);
					m_loginServer = null;
					m_defaultUserProfile = null;
					m_userProfile = null;
					m_loggedIn = false;
				}
			}
			catch(RemoteException re)
			{
				System.out.println(re.getMessage());
				System.out.println("Caught RemoteException on logging out from DBI " + re);
			}		
		}
		// The callback is unbound whether or not the server logout above succeeded.
		if(m_loginCallBack != null)
		{
			try 
			{
				m_loginCallBack.unbind();
				m_loginCallBack = null;
			}
			catch (RemoteException e){
				System.out.println(e.getMessage());
				System.out.println("Caught RemoteException when removing login callback " + e);			
			}
		}		
	}
	/**
	 * The user is presented with a DBI Login Dialog to logon to the DBI with.
	 * DBI Login Dialog is a subclassed ClientLoginDialog.
	 * If a previous login matches one of the given DBI urls, a quiet login is tried first.
	 */
	public LoginState loginToDbi(RmiDbiWrapper dbiWrapper, String[] dbiUrls)
	{
		// A null or empty list ends the login with ERROR after a warning dialog, before any dialog
		// is built.
		if( dbiUrls == null || dbiUrls.length == 0)
		{
			if(WcdsProperties.WCDS_DEBUG >= 6)
			{
				System.out.println("DbiClientSecurity.loginToDbi() No Login URLS - returning. Permission Denied");
			}
			JOptionPane.showMessageDialog(null,
				   "No DBI Login Servers available to authenticate user",
				   "Warning", 
				   JOptionPane.PLAIN_MESSAGE);			
			return LoginState.ERROR;
		}

		boolean failedDBILogin = false;
		DbiLoginDialog loginDialog = new DbiLoginDialog();
		List serverInfoList = new ArrayList();
		for(int ii = 0; ii < dbiUrls.length; ++ii)
		{
			// Null entries are skipped, so the dialog's server list can be shorter than dbiUrls.
			if (dbiUrls[ii] != null) {
				ClientServerInfo clientServerInfo =  new ClientServerInfo(dbiUrls[ii]);
				serverInfoList.add(clientServerInfo);
			}			
		}
		loginDialog.fillForm(serverInfoList);

		String lastLoginServerUrl = DefaultLoginSecurity.getLastLoginUrl();
		UserProfile lastUserProfile = DefaultLoginSecurity.getLastUserProfile();

		String loginUrl = null;
		String user = null;
		String password = null;
		// Credential sources in turn: the running client app, otherwise the last login, the
		// application user, and finally the OS user name with an empty password.
		if(ClientAppCheck.haveClientApp())
		{
			loginUrl = ClientApp.app().getLoginServerUrl();
			user = ClientApp.app().getUserName();
			password = ClientApp.app().getPassword();			
		}
		else {
			if(lastLoginServerUrl != null)
				loginUrl = lastLoginServerUrl;
			if(lastUserProfile != null) {
				user = lastUserProfile.getUserName();
				password = lastUserProfile.getPassword();
			}
			if(user == null)
			{
				Application app = AppDaddy.getApp(); 
				if( app != null )
					user = app.getUser();
			}		
			if(user == null)
			{
				user = System.getProperty("user.name");
				// The empty password makes the quiet-login test below fail, so this case always
				// ends in the visible dialog.
				password = "";
			}
		}
        boolean foundDefault = false;
        String debugUser = System.getProperty("dbi.user.name");
        String debugPass = System.getProperty("dbi.user.pass");
        // When both dbi.user.name and dbi.user.pass system properties are set, they replace the
        // credentials and target the first offered URL.
        if( debugUser != null && debugPass != null) {
            user = debugUser;
            password = debugPass;
            loginUrl = dbiUrls[0];
        }
		if(user != null)
		{
			loginDialog.setUsername(user);
		}


        ClientServerInfo info = null;

		// A silent attempt needs a non-empty URL, user and password; the URL must equal a server's
		// toSerializeString exactly, e.g. with two servers whose second serializes to loginUrl,
		// that second one is preselected.
		if( loginUrl != null && loginUrl.length() > 0 && password != null && password.length() > 0 &&  user != null && user.length() > 0)
		{
			// find the server selected previously and select it
		
			for (int i=0; i<serverInfoList.size(); ++i)
			{
				ClientServerInfo clientServerInfo = (ClientServerInfo) serverInfoList.get(i);
				String combinedString = clientServerInfo.toSerializeString();

				if(combinedString.equals(loginUrl)) {
					foundDefault = true;
                    info = clientServerInfo;
					break;
				}
			}
		}

        UserId.buildUserId(true);

		if( foundDefault )
		{
			if( password != null)
				loginDialog.setPassword(password);
            if( info != null)
                loginDialog.setSelectedServer(info);

			// Passing true suppresses the dialog's error popups, so a failed silent attempt falls
			// through to the interactive dialog.
			m_userProfile = loginDialog.logUserIn(true);

			if( m_userProfile != null )
			{
				UserId.setUserId(m_userProfile.getUserId(), m_userProfile.getKey(), m_dbiUrl);
				ServerInfo selectedServer = loginDialog.getSelectedServer();
				String url = selectedServer.getUrl();
				Integer port = selectedServer.getPort();
				setActionCallBack(url,port);                    
				m_loggedIn = true;
				DefaultLoginSecurity.loggedIn(this);
				loginDialog.dispose();
				return LoginState.SUCCESS;
			}
		}
		// The password is cleared before showing the dialog so a rejected silent password is not
		// prefilled.
		loginDialog.setPassword("");
		loginDialog.setLabel("DBI Login");
		loginDialog.setVisible(true);
		failedDBILogin = loginDialog.isCanceled();
		if (failedDBILogin)
		{
			loginDialog.dispose();
			return LoginState.CANCELED;
		}

		// If we get to this point, the dialog closed without cancel; with no profile the login failed.
		m_userProfile = loginDialog.getUserProfile();
		// Closing without cancel but with no profile is reported as ERROR.
		if (m_userProfile == null)
		{
			loginDialog.dispose();
			return LoginState.ERROR;
		}
		String dbiAppType = RMAIO.getIPUrl(m_dbiUrl);
		// The user id is registered under the default key only when getAssignDefaultUserKey allows
		// it; it is always registered under the DBI URL.
		if (getAssignDefaultUserKey()) {
			UserId.setUserId(m_userProfile.getUserId(),m_userProfile.getKey());
		}
		UserId.setUserId(m_userProfile.getUserId(),m_userProfile.getKey(),dbiAppType);

		ServerInfo selectedServer = loginDialog.getSelectedServer();
		String url = selectedServer.getUrl();
		Integer port = selectedServer.getPort();
		setActionCallBack(url,port);
		m_loggedIn = m_userProfile != null;
		if(m_loggedIn) {
			// Only the interactive path records the default login URL; the silent path leaves it
			// as it was.
			m_defaultLoginURL = url;
			DefaultLoginSecurity.loggedIn(this);
		}
		loginDialog.dispose();
		return LoginState.SUCCESS;
	}

	protected void setActionCallBack(String loginUrl, int loginPort)
	{
		// Skips the callback when there is no profile, no URL, or the port is -1.
		if( (m_userProfile != null) &&
			(loginPort !=-1) &&
			(loginUrl != null) )
		{
			m_loginUrl = RMAIO.getIPUrl(loginUrl);
			// A third registration of the user id, keyed by the normalised login server URL that
			// logoutFromDbi later removes.
			UserId.setUserId(m_userProfile.getUserId(),m_userProfile.getKey(),m_loginUrl);

			setLoginCallBack(m_userProfile, m_loginUrl, loginPort);
		}
	}

	private void setLoginCallBack(UserProfile userProfile, String loginUrl, int loginPort)
	{
		try
		{
			// register a login callback with the login server
			m_loginServer = LoginUtil.lookupLoginServer(loginUrl);
			ClientCallbackService clientCallbackService = LoginUtil.createClientCallbackService(userProfile);
			String userId = userProfile.getUserId();
			m_loginCallBack = new ClientLoginCallbackImpl(userId, clientCallbackService);
			clientCallbackService.addCallbackNotification(m_loginCallBack);
			clientCallbackService.attachToServer();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);	
		}
	}

	public boolean requiresDbiUrl()
	{
		// Always true: this security implementation needs the DBI URL.
		return true;
	}  
}
