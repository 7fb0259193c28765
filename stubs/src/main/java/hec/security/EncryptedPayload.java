// Stand-in for a payload sealed for the holder of one RSA private key.
package hec.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The serialized payload is AES-GCM-encrypted with a fresh key; only that key is RSA-encrypted. */
public class EncryptedPayload<T extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static final String AES = "AES/GCM/NoPadding";
	private final byte[] encryptedKey;
	private final byte[] iv;
	private final byte[] data;

	public EncryptedPayload(PublicKey publicKey, T payload) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(payload);
		}
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		gen.init(256);
		SecretKey key = gen.generateKey();
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.ENCRYPT_MODE, key); // makes a random IV
		iv = aes.getIV();
		data = aes.doFinal(bytes.toByteArray());
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		encryptedKey = rsa.doFinal(key.getEncoded());
	}

	/** Decrypts the payload with the private key matching the public key it was sealed for. */
	@SuppressWarnings("unchecked")
	public T getPayload(PrivateKey privateKey) throws GeneralSecurityException, IOException, ClassNotFoundException {
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(encryptedKey), "AES"), new GCMParameterSpec(128, iv));
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(aes.doFinal(data)))) {
			return (T) in.readObject();
		}
	}
}
