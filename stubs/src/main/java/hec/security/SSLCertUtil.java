// Stand-in for the certificate utility that encrypts text for a certificate's key holder.
package hec.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public final class SSLCertUtil {
	private static final String RSA = "RSA/ECB/PKCS1Padding";

	/** RSA-encrypts the text (one block) with the certificate's public key. */
	public static byte[] encrypt(String text, PublicKey key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(RSA);
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Reverses encrypt with the certificate's private key. */
	public static String decrypt(byte[] data, PrivateKey key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(RSA);
		c.init(Cipher.DECRYPT_MODE, key);
		return new String(c.doFinal(data), StandardCharsets.UTF_8);
	}
}
