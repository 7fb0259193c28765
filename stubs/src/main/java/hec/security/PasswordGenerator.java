// Stand-in for the login server's password encryption with a shared key text.
package hec.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts with AES-GCM under a key derived (PBKDF2) from the key text; output is salt|iv|cipher text. */
public final class PasswordGenerator {
	private static final int SALT = 16, IV = 12;

	public static byte[] getEncryptedPassword(String password, String keyText) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT], iv = new byte[IV];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, keyText, salt, iv)
					.doFinal(password.getBytes(StandardCharsets.UTF_8));
			return ByteBuffer.allocate(SALT + IV + enc.length).put(salt).put(iv).put(enc).array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reverses getEncryptedPassword with the same key text. */
	public static String getDecryptedPassword(byte[] encrypted, String keyText) throws GeneralSecurityException {
		ByteBuffer b = ByteBuffer.wrap(encrypted);
		byte[] salt = new byte[SALT], iv = new byte[IV], enc = new byte[b.capacity() - SALT - IV];
		b.get(salt).get(iv).get(enc);
		return new String(cipher(Cipher.DECRYPT_MODE, keyText, salt, iv).doFinal(enc), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String keyText, byte[] salt, byte[] iv) throws GeneralSecurityException {
		char[] text = (keyText == null ? "" : keyText).toCharArray();
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(text, salt, 10000, 256)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
