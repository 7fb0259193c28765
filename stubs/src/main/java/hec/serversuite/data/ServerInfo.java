// Stand-in for the server suite's description of one server (name, host, port, extra column).
package hec.serversuite.data;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	private String _displayName, _host, _extraColumn1;
	private Integer _port;

	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String s) { _displayName = s; }
	public String getHost() { return _host; }
	public void setHost(String s) { _host = s; }
	public Integer getPort() { return _port; }
	/** A port that is not a number leaves the port unset. */
	public void setPort(String s) {
		try { _port = Integer.valueOf(s.trim()); } catch (Exception e) { _port = null; }
	}
	public void setTooltip(String s) {} // no tooltips shown here
	public String getExtraColumn1() { return _extraColumn1; }
	public void setExtraColumn1(String s) { _extraColumn1 = s; }

	/** "//host:port" (without ":port" when no port is set). */
	public String getUrl() {
		return "//" + _host + (_port == null ? "" : ":" + _port);
	}

	/** "name;host;port" */
	public String toSerializeString() {
		return _displayName + ";" + _host + ";" + _port;
	}

	public String toString() {
		return _displayName;
	}
}
