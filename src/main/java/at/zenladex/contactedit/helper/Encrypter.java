package at.zenladex.contactedit.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digest of a password, so the plain password never leaves the phone.
 */
public class Encrypter {

	/**
	 * Returns the SHA-256 digest of the text as 64 lower-case hex digits.
	 */
	public static String encryp(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sbHex = new StringBuilder();
		for (byte b : digest) {
			sbHex.append(String.format("%02x", b));
		}
		return sbHex.toString();
	}
}
