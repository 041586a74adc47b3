// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Observable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Passwords are AES-GCM encrypted with a key derived from the seed (SHA-256), as Base64 text of IV and
// cipher text. Observers are told the new seed when the host changes it.
public class PasswordUtils extends Observable {
	private static final PasswordUtils instance = new PasswordUtils();
	private static final SecureRandom random = new SecureRandom();

	public static PasswordUtils getInstance() {
		return instance;
	}

	public void setSeed(String seed) {
		setChanged();
		notifyObservers(seed);
	}

	public static String encryptPassword(String password, String seed) {
		if (password == null || password.length() == 0) return password;
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			byte[] ct = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptPassword(String password, String seed) {
		if (password == null || password.length() == 0) return password;
		try {
			byte[] in = Base64.getDecoder().decode(password);
			Cipher c = cipher(Cipher.DECRYPT_MODE, seed, java.util.Arrays.copyOf(in, 12));
			return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptPassword(String password, String seed, String algorithm) {
		return decryptPassword(password, seed);
	}

	public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed) {
		return encryptPassword(decryptPassword(password, oldSeed), newSeed);
	}

	public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed, String algorithm, int major, int minor) {
		return reEncryptWithNewSeed(password, oldSeed, newSeed);
	}

	// Versions whose passwords are encrypted with a seed (9 on, as the bundle's migration assumes).
	public static boolean isAESS(int major, int minor) {
		return major >= 9;
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest((seed == null ? "" : seed).getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
