/*
 * Holds a peer's identifier, capability flags and RSA public key, and turns a plain message into a
 * hybrid-encrypted hex string: a freshly generated symmetric key encrypts the message, RSA
 * encrypts that key, and both are sent with the chosen flag bits. Instances are built either from
 * ready parts or by parsing a "hexflags:hexexponent-hexmodulus" text, where makePublicKeySpec
 * splits the key part. The key-string builders emit the same hyphen-joined hex form, so they
 * round-trip with the spec parsers. getCapability reads only the flag field before the first
 * colon.
 */
package obbebex.ipmsg;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Tool;

public class IPMCipher {
	private static final Logger logger = Logger.getLogger(IPMCipher.class);
	private static final boolean DEBUG = logger.isDebugEnabled();

	private String identifier;
	private long encryptionFlag;
	private PublicKey publickey;

	IPMCipher(String identifier, long encryptionFlag, PublicKey publickey) {
		this.identifier = identifier;
		this.encryptionFlag = encryptionFlag;
		this.publickey = publickey;
	}

	/**
	 * Expects src as "hexflags:hexexponent-hexmodulus"; a missing token throws
	 * NoSuchElementException and bad hex NumberFormatException, neither declared here. For example
	 * "21000:10001-C3A5" yields flags 0x21000 and exponent 65537.
	 */
	IPMCipher(String identifier, String src)
		throws NoSuchAlgorithmException,
			InvalidKeySpecException {

		StringTokenizer token = new StringTokenizer(src, ":");
		long cap = Long.parseLong(token.nextToken(), 16);

		KeyFactory kf = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec keyspec = makePublicKeySpec(token.nextToken());

		PublicKey key = kf.generatePublic(keyspec);
		this.identifier = identifier;
		this.encryptionFlag = cap;
		this.publickey = key;
	}

	String getUserIdentifier() {
		return this.identifier;
	}

	long getEncryptionFlag() {
		return this.encryptionFlag;
	}

	PublicKey getPublicKey() {
		return this.publickey;
	}

	/**
	 * This method encrypts message by common cipher(Blowfish, RC2).
	 * All of cipher use CBC mode. When failed to encrypt, return unencrypted 
	 * message.
	 * @param	message		message data before encryption.
	 * @param	charset		Character set, ex. "Shift_JIS","UTF-8","ISO-8859-1"
	 * @param	useRC2		Set true if use RC2. Set false to never use RC2.
	 * @param	useLowerKey		Set true to prefer a 40bit RC2 key
	 */
	String encrypt(String message, String charset, boolean useRC2, boolean useLowerKey) {
		try {
			Cipher cipher;
			long flagSend = 0;
			SecretKey commonKey = null;
			String algorithm = null;
			int keybits = 0;
			
			// The size bucket uses the byte length of the key's encoded form, not the modulus bit
			// length: over 200 bytes sets 0x4, 101 to 200 sets 0x2, anything else 0x1.
			int rsaLength = publickey.getEncoded().length;
			if (rsaLength > 200) {
				flagSend |= 0x4;
			} else if (rsaLength > 100) {
				flagSend |= 0x2;
			} else {
				flagSend |= 0x1;
			}
			// Branch order sets priority: 40-bit RC2 wins first only when useLowerKey, useRC2 and
			// the peer's 0x1000 bit are all set; otherwise Blowfish beats 128-bit RC2, which beats
			// 40-bit RC2. Example: peer flags 0x5000 with useRC2 true and useLowerKey false skip
			// Blowfish and pick 128-bit RC2 through 0x4000.
			if (useLowerKey && useRC2 && (encryptionFlag & 0x1000) != 0) {
				flagSend |= 0x1000;
				algorithm = "RC2/CBC/PKCS5Padding";
				KeyGenerator kg = KeyGenerator.getInstance("RC2");
				kg.init(40);
				commonKey = kg.generateKey();
				keybits = 40;
			
			} else if ((encryptionFlag & 0x20000) != 0) {
				flagSend |= 0x20000;
				algorithm = "Blowfish/CBC/PKCS5Padding";
				KeyGenerator kg = KeyGenerator.getInstance("Blowfish");
				kg.init(128);
				commonKey = kg.generateKey();
				keybits = 128;
				
			} else if (useRC2 && (encryptionFlag & 0x4000) != 0) {
				flagSend |= 0x4000;
				algorithm = "RC2/CBC/PKCS5Padding";
				KeyGenerator kg = KeyGenerator.getInstance("RC2");
				kg.init(128);
				commonKey = kg.generateKey();
				keybits = 128;
			
			} else if (useRC2 && (encryptionFlag & 0x1000) != 0) {
				flagSend |= 0x1000;
				algorithm = "RC2/CBC/PKCS5Padding";
				KeyGenerator kg = KeyGenerator.getInstance("RC2");
				kg.init(40);
				commonKey = kg.generateKey();
				keybits = 40;
				
			} else {
				// With no shared algorithm the original message is returned, just as on failure,
				// so the return value alone does not show whether encryption happened.
				logger.warn("There is no common encryption algorithm." + 
					" useRC2=" + useRC2 + ", encryptionFlag=" + encryptionFlag + 
					", rsa key length=" + rsaLength);
				return message;
			}

			// The result takes the form "FLAGS:RSAKEYHEX:CIPHERHEX", with the flags in upper-case
			// hex.
			StringBuffer sb = new StringBuffer();
			sb.append(Long.toString(flagSend, 16).toUpperCase());
			sb.append(':');

			// Encrypt common key by public key using RSA algorithm
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publickey);
			// Only the raw symmetric key bytes go through RSA, so the short key fits within the
			// PKCS#1 size limit of the modulus.
			byte[] keydata = cipher.doFinal(commonKey.getEncoded());

			sb.append(Tool.bytesToHexString(keydata));
			sb.append(':');

			cipher = Cipher.getInstance(algorithm);
			// An 8-byte IV matches the 64-bit block size of both Blowfish and RC2; the receiver
			// must use the same IV to decrypt.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			cipher.init(Cipher.ENCRYPT_MODE, commonKey, iv);
			// An unknown charset name throws UnsupportedEncodingException, which the catch below
			// turns into returning the plain message.
			byte[] binaryMessage = cipher.doFinal(message.getBytes(charset));
			sb.append(Tool.bytesToHexString(binaryMessage));


			if (DEBUG) logger.debug(
				"Encrypted using " + algorithm + ". Strength of common key(bit)=" + keybits + 
				", Encryption flag of destination=0x" + Long.toHexString(encryptionFlag) + 
				", Encryption flag of send data=0x" + Long.toHexString(flagSend) + 
				", Key length of destination(byte)=" + rsaLength);

			return sb.toString();

		
		} catch (Exception e) {
			// ここでInvalidAlgorithmParameterExceptionが起きたら、お使いの環境の管轄外政策ポリシーファイルが正しくインストールされていないことが原因の可能性があります
			// RSA512bit、40bitモードのときBadPaddingExceptionが起きることがあります
			logger.error("Failed to encrypt. InvalidAlgorithmParameterExceptionの場合は無制限強度の管轄ポリシーファイルが正しくインストールされていない可能性があります。RSA512bit、RC2 40bitモードのときはBadPaddingExceptionが起こりえます。" + 
				"useRC2=" + useRC2 + 
				", 送信先の暗号対応能力=0x" + Long.toHexString(encryptionFlag), e);
			// Any exception, including provider, policy or padding errors, falls back to the
			// unencrypted message rather than propagating.
			return message;
		}

	}


	/**
	 * encflag is printed in decimal here, unlike the hex used in the wire format.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<cipher>\n");
		sb.append("\t<user>");
		sb.append(identifier);
		sb.append("</user>\n");
		sb.append("\t<encflag>");
		sb.append(encryptionFlag);
		sb.append("</encflag>\n");
		sb.append("\t<pubkey>");
		sb.append(publickey.toString());
		sb.append("</pubkey>\n");
		sb.append("</cipher>\n");
		return sb.toString();
	}


	/**
	 * The text puts the exponent first, while RSAPublicKeySpec takes the modulus first, hence the
	 * swapped argument order.
	 */
	static RSAPublicKeySpec makePublicKeySpec(String src)
		throws NumberFormatException {

		StringTokenizer token = new StringTokenizer(src, "-");
		BigInteger exponent = new BigInteger(token.nextToken(), 16);
		BigInteger modulus = new BigInteger(token.nextToken(), 16);
		return new RSAPublicKeySpec(modulus, exponent);
	}

	static RSAPrivateKeySpec makePrivateKeySpec(String src)
		throws NumberFormatException {

		StringTokenizer token = new StringTokenizer(src, "-");
		BigInteger exponent = new BigInteger(token.nextToken(), 16);
		BigInteger modulus = new BigInteger(token.nextToken(), 16);
		return new RSAPrivateKeySpec(modulus, exponent);
	}

	/**
	 * Inverse of makePublicKeySpec: exponent, then modulus, as upper-case hex with no leading
	 * zeros.
	 */
	static String makeRSAPublicKeyString(RSAPublicKey key) {
		return new StringBuffer()
			.append(key.getPublicExponent().toString(16).toUpperCase())
			.append("-")
			.append(key.getModulus().toString(16).toUpperCase())
			.toString();
	}

	static String makeRSAPrivateKeyString(RSAPrivateKey key) {
		return new StringBuffer()
			.append(key.getPrivateExponent().toString(16).toUpperCase())
			.append("-")
			.append(key.getModulus().toString(16).toUpperCase())
			.toString();
	}

	/**
	 * 対応能力文字列を解析し、ロングに変換
	 */
	static long getCapability(String src) {

		// Returns 0 both when there is no colon and when the flag text isn't valid hex, so 0
		// cannot be told apart from a genuine empty capability.
		int index = src.indexOf(':');
		if (index == -1) return 0;

		String capText = src.substring(0, index);
		try {
			return Long.parseLong(capText, 16);

		} catch (NumberFormatException e) {
			logger.warn("Invalid number. str=" + capText, e);
		}

		return 0;
	}

}
