// Stand-in for the server suite's security refusal (unchecked, so it crosses RMI as is).
package hec.lang;

import java.util.List;

public class ServerSecurityException extends RuntimeException {
	private String _userId, _hostIpAddress;
	private List _loginServerUrls;

	public ServerSecurityException(String msg) {
		super(msg);
	}

	public void setUserId(String s) { _userId = s; }
	public void setHostIpAddress(String s) { _hostIpAddress = s; }
	/** Login server URLs where the refused user can log in. */
	public List getLoginServerUrls() { return _loginServerUrls; }
	public void setLoginServerUrls(List urls) { _loginServerUrls = urls; }
}
