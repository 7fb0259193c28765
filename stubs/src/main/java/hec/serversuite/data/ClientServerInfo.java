// Stand-in for the server suite's server entry made from a login-server URL.
package hec.serversuite.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientServerInfo extends ServerInfo {
	private static final Pattern URL = Pattern.compile("(?:rmi:)?//([^:/]+)(?::(\\d+))?(/.*)?");
	private final String _url;

	/** url: "//host:port/Name"; host and port are taken from it. */
	public ClientServerInfo(String url) {
		_url = url;
		setDisplayName(url);
		Matcher m = URL.matcher(url);
		if (m.matches()) {
			setHost(m.group(1));
			setPort(m.group(2) == null ? "1099" : m.group(2));
		}
	}

	/** The whole URL, bound name included. */
	@Override
	public String getUrl() { return _url; }

	@Override
	public String toSerializeString() { return _url; }
}
