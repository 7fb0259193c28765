// Stand-in for the server suite's login state.
package hec.serversuite.data;

public enum ServerLoginState {
	LOGGED_OUT, LOGGED_IN, LOGIN_FAILED
}
