// Stand-in for the server suite's security refusal (unchecked, so it crosses RMI as is).
package hec.lang;

import java.util.List;

public class ServerSecurityException extends RuntimeException {
	private List _loginServerUrls;

	public ServerSecurityException(String msg) {
		super(msg);
	}

	// nothing here reads who was refused
	public void setUserId(String s) {}
	public void setHostIpAddress(String s) {}
	/** Login server URLs where the refused user can log in. */
	public List getLoginServerUrls() { return _loginServerUrls; }
	public void setLoginServerUrls(List urls) { _loginServerUrls = urls; }
}
