/*
 * Holds one password as a method tag ({plain}, {md5} or {pbkdf2}) plus its value;
 * setStoredPassword loads it from a stored string and equals checks it against typed text.
 * getStoredPassword writes the tag and value back out. As a side effect it converts a plain value
 * to PBKDF2 with a fresh random salt, so later equals calls on the same object use the hash.
 * isEmptyPassword answers per method, for PBKDF2 by hashing the empty string.
 */
package jp.selnolio.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Password {

	public static final String METHOD_PLAIN = "{plain}";
	public static final String METHOD_MD5 = "{md5}";
	/** A 16-byte random salt and the PBKDF2 hash of the password with it, both in hex. */
	public static final String METHOD_PBKDF2 = "{pbkdf2}";

	private String method;
	private String password;

	public Password(final String plain) {
		method = METHOD_PLAIN;
		password = plain;
	}

	public Password() {
		method = METHOD_PLAIN;
		password = "";
	}

	/**
	 * Returns false and leaves the object unchanged for null, empty or untagged input; otherwise
	 * the tag is stripped, e.g. "{md5}ABC" sets method MD5 and value "ABC".
	 */
	public boolean setStoredPassword(final String stored) {
		if (stored == null || stored.length() == 0) {
			return false;
		}
		if (stored.startsWith(METHOD_MD5)) {
			method = METHOD_MD5;
			password = stored.substring(METHOD_MD5.length());
		} else if (stored.startsWith(METHOD_PBKDF2)) {
			method = METHOD_PBKDF2;
			password = stored.substring(METHOD_PBKDF2.length());
		} else if (stored.startsWith(METHOD_PLAIN)) {
			method = METHOD_PLAIN;
			password = stored.substring(METHOD_PLAIN.length());
		} else {
			return false;
		}
		return true;
	}

	public String getStoredPassword() {
		/*
		 * 平文で保存されていたのをソルト付きのPBKDF2に変換する
		 * (MD5で保存されていたものはそのまま読める)
		 * 何かの拍子に書き込まれるまで平文のまま
		 * 変換に失敗したらそのまま平文をかえす
		 */
		if (method.equals(METHOD_PLAIN)) {
			try {
				final byte[] salt = new byte[16];
				// A new 16-byte salt per conversion means two stored strings for the same password
				// differ.
				new SecureRandom().nextBytes(salt);
				password = this.getPbkdf2String(password, salt);
				// Set only after hashing succeeds, so on failure the method and value stay
				// consistent as plain text.
				method = METHOD_PBKDF2;
			} catch (final NoSuchAlgorithmException e) {
				/* ignore */
			}
		}

		return  String.valueOf(method) + password;
	}

	private String getMd5String(final String plain) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(plain.getBytes());
		final byte[] bytes = md.digest();
		return Tool.bytesToHexString(bytes);
	}

	private String getPbkdf2String(final String plain, final byte[] salt) throws NoSuchAlgorithmException {
		// 600000 iterations of PBKDF2 with HMAC-SHA256, producing a 256-bit key.
		final PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, 600000, 256);
		try {
			final byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// The salt hex comes first so equals can recover it; the 16 salt bytes take the first
			// 32 hex characters.
			return Tool.bytesToHexString(salt) + Tool.bytesToHexString(bytes);
		} catch (final InvalidKeySpecException e) {
			// Rethrown as NoSuchAlgorithmException so callers handle a single checked exception
			// type, which getStoredPassword already catches.
			throw new NoSuchAlgorithmException(e);
		}
	}

	public boolean equals(final String plain) throws NoSuchAlgorithmException {
		if (method.equals(METHOD_PLAIN)) {
			return password.equals(plain);
		}
		if (method.equals(METHOD_MD5)) {
			final String md5 = this.getMd5String(plain);
			return password.equals(md5);
		}
		if (method.equals(METHOD_PBKDF2)) {
			// Re-derives the hash with the stored salt and compares the full salt-plus-hash
			// string.
			return password.equals(this.getPbkdf2String(plain, Tool.hexStringToBytes(password.substring(0, 32))));
		}
		return false;
	}

	public boolean isEmptyPassword() {
		if (method.equals(METHOD_PLAIN) && (password == null || password.length() == 0)) {
			return true;
		}
		if (method.equals(METHOD_MD5)) {
			/* MD5 of the empty string */
			return password.equals("D495655882F9D46F63A4F23FEACB0C09");
		}
		if (method.equals(METHOD_PBKDF2)) {
			try {
				// Runs a full 600000-iteration derivation, so this check costs as much as a login
				// check.
				return this.equals("");
			} catch (final NoSuchAlgorithmException e) {
				return false;
			}
		}
		return false;
	}
}
