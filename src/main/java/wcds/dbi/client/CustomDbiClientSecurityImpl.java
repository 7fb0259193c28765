/*
 * Logs a client into a DBI server, first trying a quiet login with stored credentials and falling
 * back to the server-setup login dialog. Credentials come from the running client app when there
 * is one, otherwise from the last login or the system user name. Server entries are loaded from
 * DbiLoginProperties and saved back if the dialog's server setup was opened. On success it sets
 * the session user id and access key, registers the login-server callback and reports the login to
 * DefaultLoginSecurity.
 */
package wcds.dbi.client;

import hec.client.ClientApp;
import hec.lang.ClientAppCheck;
import hec.lang.UserId;
import hec.security.DefaultLoginSecurity;
import hec.security.LoginState;
import hec.security.UserProfile;
import hec.serversuite.data.ServerInfo;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import rma.util.RMAIO;

/**
 * A DBI client security implementation with a custom server setup dialog
 */
public class CustomDbiClientSecurityImpl extends DbiClientSecurityImpl implements DbiClientSecurity {

	public CustomDbiClientSecurityImpl(String dbiUrl) {
		super(dbiUrl);		
	}
	
	@Override
	public boolean requiresDbiUrl() {
		return false;
	}
	
	
	@Override
	public LoginState loginToDbi(RmiDbiWrapper dbiWrapper, String[] loginServerUrls) {
		CustomDbiLoginDialog loginDialog = new CustomDbiLoginDialog();		
		loginDialog.setDbiWrapper(dbiWrapper);
		
		String lastLoginUrl = DefaultLoginSecurity.getLastLoginUrl();
		UserProfile lastUserProfile = DefaultLoginSecurity.getLastUserProfile();

		String loginUrl = null;
		String user = dbiWrapper.getUserName();
		String password = null;

		
		// Inside a client app, the stored default login URL and the app's own user and password
		// are used; otherwise the last login URL and profile are used.
		if(ClientAppCheck.haveClientApp()){
			loginUrl = m_defaultLoginURL;//client server's log in server 
			user = ClientApp.app().getUserName();
			password = ClientApp.app().getPassword();
		} 

		else{			
			if(lastLoginUrl != null){
				loginUrl = lastLoginUrl;
			}

			if(lastUserProfile != null){
				user = lastUserProfile.getUserName();
				password = lastUserProfile.getPassword();
			}
		
			// With no user known, the OS user name is used with an empty password, which rules out
			// the quiet login below.
			if(user == null){
				user = System.getProperty("user.name");
				password = "";
			}
		}

		if(user != null) loginDialog.setUsername(user);
		
		DbiLoginProperties loginProps = new DbiLoginProperties();
		// The count defaults to "0", giving no servers; a non-numeric value makes the Integer
		// constructor throw NumberFormatException.
		int numberOfServers = new Integer(loginProps.getProp("numberOfServers","0") );
		List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
		CustomDbiServerInfo selectedInfo = null; // first server matching the wrapper's DBI url
		String dbiUrl  = dbiWrapper.getDbiUrl();
		for(int ii=0; ii<numberOfServers; ii++)
		{

			// Keys run "server.DBIServer0", "server.DBIServer1", and so on up to the count;
			// missing keys are skipped.
			String combinedString = loginProps.getProp("server.DBIServer" + ii);
			if(combinedString != null)
			{
				CustomDbiServerInfo customDbiServerInfo = new CustomDbiServerInfo(combinedString);	
				serverInfoList.add(customDbiServerInfo);
				if(selectedInfo == null) // remember only the first match
				{
					String infoDbiUrl = customDbiServerInfo.getDbiUrl(); 
					if(infoDbiUrl.equals(dbiUrl))
					{
						selectedInfo = customDbiServerInfo;
					}
				}
			}
		}	
		
		UserId.buildUserId(true);		
		// first try to log on automatically using the default login data
		if(loginUrl != null && loginUrl.length()>0 && password != null && password.length()>0 && user != null && user.length()>0)
		{
			boolean foundDefault = false;
			CustomDbiServerInfo selectedDbiServerInfo = null;
			// Quiet login needs the default URL to be in loginServerUrls and to be the login
			// server URL of a configured server; the first such server is chosen.
			for(int i=0; i<loginServerUrls.length; i++)
			{
				if(loginServerUrls[i] != null && loginServerUrls[i].equals(loginUrl))
				{
					for(int jj=0; jj<serverInfoList.size(); jj++)
					{
						CustomDbiServerInfo customDbiServerInfo = (CustomDbiServerInfo)serverInfoList.get(jj);
						String loginServerUrl = customDbiServerInfo.getLoginServerUrl(); 
						if(loginServerUrl != null && loginServerUrl.equals(loginUrl))
						{
							foundDefault = true;
							selectedDbiServerInfo = customDbiServerInfo;
							break;
						}
					}
					if(foundDefault && selectedDbiServerInfo != null)
					{
						break;
					}
				}
			}	
			// if we found match for default login server, try to connect using default information			
			if(!dbiWrapper.getAlwaysShowSecurityLogin() && foundDefault && selectedDbiServerInfo != null)
			{
				loginDialog.setPassword(password);
				loginDialog.fillForm(serverInfoList);
				loginDialog.setSelectedServer(selectedDbiServerInfo);
				
				// Quiet mode suppresses the dialog's error popups; a null profile falls through to
				// the manual dialog.
				m_userProfile = loginDialog.logUserIn(true); // quiet mode
				if(m_userProfile != null)
				{
					String dbiAppType = RMAIO.getIPUrl(m_dbiUrl);
					UserId.setUserId(m_userProfile.getUserId(), m_userProfile.getKey(), dbiAppType);  // provide access key for the session
					CustomDbiServerInfo selectedServer = (CustomDbiServerInfo)loginDialog.getSelectedServer();
					String loginServerUrl = selectedServer.getLoginServerUrl(); 
					int loginServerPort = selectedServer.getLoginServerPort(); 
					setActionCallBack(loginServerUrl, loginServerPort);
					m_loggedIn = true;
					DefaultLoginSecurity.loggedIn(this);	
					return LoginState.SUCCESS;
				}
			}
		}
		// if connect fail because any of conditions above failed, we need to ask for manual login	
		loginDialog.fillForm(serverInfoList);
		if(selectedInfo != null)
		{	
			loginDialog.setSelectedServer(selectedInfo);
		}
		// The manual form starts with an empty password even if a stored one was tried above.
		loginDialog.setPassword("");		
		loginDialog.setPreferredSize(new Dimension(320, 240));
		loginDialog.setVisible(true);
		// The cancel and server checks read the dialog's state after setVisible(true) returns.
		if(loginDialog.isCanceled())
		{
			return LoginState.CANCELED;
		}
		if(loginDialog.serversChanged())
		{
			List<ServerInfo> newServers = loginDialog.getServers();
			if(newServers != null)
			{
				// The count is written as the full list size; a null entry stops the writes early,
				// and an exception is printed while the properties are still saved.
				loginProps.setProp("numberOfServers", String.valueOf(newServers.size() ));					
				int i = 0;
				try{
					for(i=0; i<newServers.size(); i++)
					{
						ServerInfo serverInfo = newServers.get(i);
						if(serverInfo == null)
						{
							break;
						}

						loginProps.setProp("server.DBIServer" + i, 
								serverInfo.toSerializeString());

					}
				}
				catch(Exception ie){
					System.out.println("Failed to save properties for class " + loginProps.getClass() + "\n" + ie.toString() );
				}
			}
			loginProps.saveProperties();				
		}	
		
		m_userProfile = loginDialog.getUserProfile();
		// Closed without cancel and without a profile: the login failed.
		if(m_userProfile == null)
		{
			return LoginState.ERROR;
		}
		CustomDbiServerInfo selectedServer = (CustomDbiServerInfo)loginDialog.getSelectedServer();
		m_dbiUrl = selectedServer.getDbiUrl(); 
		dbiWrapper.setDbiUrl( m_dbiUrl); 
		String dbiAppType = RMAIO.getIPUrl(m_dbiUrl);

		// When enabled, the profile's key is also set as the default user key, in addition to the
		// key for this DBI application type.
		if(getAssignDefaultUserKey())
		{
			UserId.setUserId(m_userProfile.getUserId(), m_userProfile.getKey());
		}
		UserId.setUserId(m_userProfile.getUserId(), m_userProfile.getKey(), dbiAppType);
		
		String loginServerUrl = selectedServer.getLoginServerUrl(); 
		Integer loginServerPort = selectedServer.getLoginServerPort(); 
		
		setActionCallBack(loginServerUrl, loginServerPort);
		m_loggedIn = (m_userProfile != null);
		
		if(m_loggedIn)
		{
			// The chosen login server becomes the default URL, which the client-app branch above
			// uses on the next call.
			m_defaultLoginURL = loginServerUrl;
			DefaultLoginSecurity.loggedIn(this);
		}		
		
		return LoginState.SUCCESS;
	}

}
