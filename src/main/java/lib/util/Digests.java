package lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resúmenes criptográficos.
 */
public final class Digests {
	private Digests() {
	}

	public static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
