package jp.selnolio.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Password {

	public static final String METHOD_PLAIN = "{plain}";
	public static final String METHOD_MD5 = "{md5}";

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

	public boolean setStoredPassword(final String stored) {
		if (stored == null || stored.length() == 0) {
			return false;
		}
		if (stored.startsWith(METHOD_MD5)) {
			method = METHOD_MD5;
			password = stored.substring(METHOD_MD5.length());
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
		 * 平文で保存されていたのをMD5に変換する
		 * 何かの拍子に書き込まれるまで平文のまま
		 * 変換に失敗したらそのまま平文をかえす
		 */
		if (method.equals(METHOD_PLAIN)) {
			try {
				password = this.getMd5String(password);
				method = METHOD_MD5;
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

	public boolean equals(final String plain) throws NoSuchAlgorithmException {
		if (method.equals(METHOD_PLAIN)) {
			return password.equals(plain);
		}
		if (method.equals(METHOD_MD5)) {
			final String md5 = this.getMd5String(plain);
			return password.equals(md5);
		}
		return false;
	}

	public boolean isEmptyPassword() {
		if (method.equals(METHOD_PLAIN) && (password == null || password.length() == 0)) {
			return true;
		}
		if (method.equals(METHOD_MD5)) {
			/* MD5 of the empty string */
			return password.equals("D41D8CD98F00B204E9800998ECF8427E");
		}
		return false;
	}
}
