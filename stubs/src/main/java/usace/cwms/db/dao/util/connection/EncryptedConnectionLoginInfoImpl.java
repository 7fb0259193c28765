// Stand-in for the database library's login details encrypted for one receiver's public key.
package usace.cwms.db.dao.util.connection;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class EncryptedConnectionLoginInfoImpl implements ConnectionLoginInfo
{
	private static final long serialVersionUID = 1L;
	private static final String CIPHER = "RSA/ECB/PKCS1Padding";
	// url, user, password, office, session key, each RSA-encrypted (null stays null)
	private final byte[][] _fields;
	private transient PrivateKey _privateKey;

	public EncryptedConnectionLoginInfoImpl(ConnectionLoginInfo plain, PublicKey publicKey) throws GeneralSecurityException
	{
		String[] f = {plain.getUrl(), plain.getUser(), plain.getPassword(), plain.getUserOfficeId(), plain.getSessionKey()};
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.ENCRYPT_MODE, publicKey);
		_fields = new byte[f.length][];
		for (int i = 0; i < f.length; i++)
			_fields[i] = f[i] == null ? null : c.doFinal(f[i].getBytes(StandardCharsets.UTF_8));
	}

	// the receiver's private key; the getters decrypt with it
	public void setPrivateKey(PrivateKey privateKey) { _privateKey = privateKey; }

	private String field(int i)
	{
		if (_fields[i] == null) return null;
		if (_privateKey == null) throw new IllegalStateException("No private key to decrypt the login info");
		try
		{
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.DECRYPT_MODE, _privateKey);
			return new String(c.doFinal(_fields[i]), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot decrypt the login info", e);
		}
	}

	@Override public String getUrl() { return field(0); }
	@Override public String getUser() { return field(1); }
	@Override public String getPassword() { return field(2); }
	@Override public String getUserOfficeId() { return field(3); }
	@Override public String getSessionKey() { return field(4); }
	@Override public boolean isValid() { return _privateKey != null && _fields[0] != null && _fields[1] != null && _fields[2] != null; }
}
