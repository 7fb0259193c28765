// Stand-in for the database's record of one application login session.
package hec.data.session;

import java.io.Serializable;
import java.time.Instant;

public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String uuid;
	private final long edipi;
	private final String applicationName;
	private final String hostName;
	private final String loginServerUrl;
	private final String officeId;
	private final Instant loginTime;
	private final Instant logoutTime; // null while the session is open

	public SessionInfo(String uuid, long edipi, String applicationName, String hostName,
			String loginServerUrl, String officeId, Instant loginTime, Instant logoutTime) {
		this.uuid = uuid;
		this.edipi = edipi;
		this.applicationName = applicationName;
		this.hostName = hostName;
		this.loginServerUrl = loginServerUrl;
		this.officeId = officeId;
		this.loginTime = loginTime;
		this.logoutTime = logoutTime;
	}

	public String getUuid() { return uuid; }
}
