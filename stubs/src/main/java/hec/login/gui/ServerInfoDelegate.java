// Stand-in for the receiver of the server list edited in the login setup dialog.
package hec.login.gui;

import hec.serversuite.data.ServerInfo;

import java.util.List;

public interface ServerInfoDelegate {
	/** Called with the edited list when the setup dialog's OK is pressed. */
	void setServers(List<ServerInfo> servers);
}
