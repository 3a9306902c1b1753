/*
 * Holds one lazily built AES key for the whole process: getInstance creates the helper on first
 * use, the constructor hashes the configured secret with SHA-256 into a 32-byte key, and encode
 * and decode run that key through a new Cipher on each call. ECB mode takes no IV, which is what
 * makes the result repeatable for the same text. Changing the configured secret changes every
 * encoded value.
 */
package com.mitevan.epim.shared.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.mitevan.epim.shared.util.EnvironmentManager;

/**
 * Encodes and decodes the stored passwords (configured passwords such as epim.connection.password
 * and the users' b_user passwords) with the secret key of the setting encryption.secret.key.
 * The same text always gives the same encoded value, since login compares encoded values.
 * Encoded values are Base64 text; GenerateEncrypted and Decrypt print them from the command line.
 */
public class CryptoHelper {

	private static final String SECRET_KEY_PROPERTY = "encryption.secret.key";
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	private static CryptoHelper instance = null;

	private SecretKeySpec secretKey;

	private CryptoHelper() throws Exception {
		String key = EnvironmentManager.getInstance().getConfigProperty(SECRET_KEY_PROPERTY);
		// A missing setting makes key null and throws a NullPointerException here; getInstance
		// then throws too and leaves instance unset, so a later call tries again.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		secretKey = new SecretKeySpec(keyBytes, "AES");
	}

	public static synchronized CryptoHelper getInstance() throws Exception {
		if (instance == null) {
			instance = new CryptoHelper();
		}
		return instance;
	}

	public String encodeUsingSecretKey(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decodeUsingSecretKey(String encoded) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		// trim() lets a stored value carry surrounding whitespace, such as a trailing newline read
		// from a file, which the Base64 decoder would otherwise reject.
		return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.trim())), StandardCharsets.UTF_8);
	}

	/**
	 * The encoded form of a text, as compared with the stored server SSO certificate
	 * (server property S_SSO_CERTIFICATE, made with GenerateEncrypted).
	 */
	public static String encryptString(String text) throws Exception {
		// Equal texts give equal results, so a stored value can be checked by encoding the
		// candidate and comparing strings, without ever decoding the stored one.
		return getInstance().encodeUsingSecretKey(text);
	}
}
