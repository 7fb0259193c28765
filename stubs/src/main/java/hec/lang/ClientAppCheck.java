// Stand-in for the host suite's check for a running client application.
package hec.lang;

import hec.client.ClientApp;

public class ClientAppCheck {
	/** True when a client application runs. */
	public static boolean haveClientApp() {
		return ClientApp.app() != null;
	}
}
