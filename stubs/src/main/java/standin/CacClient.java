// Stand-in for a CAC client application: gets its session key from the CAC server and logs in with it.
package standin;

import hec.csinterface.RmiLogin;
import hec.security.SSLCertUtil;
import hec.security.UserProfile;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.rmi.Naming;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Usage: CacClient PORT STORE.p12 PASSWORD [LOGIN_SERVER_URL]
 * Sends the store's certificate to the CAC server at localhost:PORT and prints the decrypted "userId:sessionKey";
 * with a login server URL it then logs in as userId with the session key and logs out again.
 */
public class CacClient {
	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		String alias = ks.aliases().nextElement();
		String answer;
		try (Socket s = new Socket("localhost", Integer.parseInt(args[0]))) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(ks.getCertificate(alias));
			out.flush();
			byte[] b = (byte[]) new ObjectInputStream(s.getInputStream()).readObject();
			answer = SSLCertUtil.decrypt(b, (PrivateKey) ks.getKey(alias, args[2].toCharArray()));
		} catch (EOFException e) {
			System.out.println("no session key");
			return;
		}
		System.out.println(answer);
		if (args.length > 3) {
			RmiLogin login = (RmiLogin) Naming.lookup(args[3]);
			String[] uk = answer.split(":", 2);
			UserProfile p = login.login(uk[0], uk[1], "CacClient");
			System.out.println(p == null ? "login refused" : "logged in as " + p.getUserId() + ", logout " + login.logout(p));
		}
	}
}
