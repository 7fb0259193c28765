// Stand-in for the server suite's names of its remote servers.
package hec.serversuite;

public enum RemoteServerEnum {
	LOGIN_SERVER("/LoginServer");

	private final String remoteName;

	RemoteServerEnum(String remoteName) { this.remoteName = remoteName; }

	/** The name the server is bound under, with its leading '/'. */
	public String getRemoteName() { return remoteName; }
}
