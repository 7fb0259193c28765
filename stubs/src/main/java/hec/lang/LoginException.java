// Stand-in for the server suite's failed-login exception.
package hec.lang;

public class LoginException extends Exception {
}
