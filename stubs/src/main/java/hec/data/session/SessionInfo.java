// Stand-in for the database's record of one application login session.
package hec.data.session;

import java.io.Serializable;

public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String uuid;

	public SessionInfo(String uuid) { this.uuid = uuid; }

	public String getUuid() { return uuid; }
}
