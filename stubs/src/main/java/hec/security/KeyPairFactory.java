// Stand-in for the host library's key-pair maker used to receive encrypted login details.
package hec.security;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class KeyPairFactory {
	/** A fresh 2048-bit RSA key pair. */
	public static KeyPair generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}
}
