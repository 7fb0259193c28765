/*
 * Logs a DBI client in by reusing the session ServerSuiteUtil already holds rather than prompting
 * for credentials. It copies the suite's user profile, sets the global UserId and points the
 * action callback at the selected server's login service.
 */
package wcds.dbi.client;

import hec.lang.UserId;
import hec.security.DefaultLoginSecurity;
import hec.security.LoginState;
import hec.serversuite.RemoteServerEnum;
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.ServerInfo;
import hec.serversuite.data.ServerLoginState;

public class ServerSuiteDbiClientSecurityImpl extends DbiClientSecurityImpl
{

	public ServerSuiteDbiClientSecurityImpl(String dbiUrl)
	{
		super(dbiUrl);
	}
	
	@Override
	public LoginState loginToDbi(RmiDbiWrapper dbiWrapper, String[] dbiUrls)
	{
		if(ServerSuiteUtil.getState() == ServerLoginState.LOGGED_IN)
		{
			m_userProfile = ServerSuiteUtil.getUserProfile();
			if(m_userProfile != null)
			{
				UserId.setUserId(m_userProfile.getUserId(), m_userProfile.getKey(), m_dbiUrl);
				ServerInfo selectedServer = ServerSuiteUtil.getServer();
				String url = selectedServer.getUrl() + RemoteServerEnum.LOGIN_SERVER.getRemoteName();
				Integer port = selectedServer.getPort();
				setActionCallBack(url, port);
				m_loggedIn = true;
				DefaultLoginSecurity.loggedIn(this);
			}
			
			// SUCCESS is returned whenever the suite is logged in, even when no profile was found
			// and nothing above was set.
			return LoginState.SUCCESS;
		}
		else
		{
			return LoginState.ERROR;
		}
	}

}
