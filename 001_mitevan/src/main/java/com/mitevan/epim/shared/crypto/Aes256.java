/*
 * Encrypts and decrypts text with a passphrase in a self-describing layout: encrypt draws a fresh
 * random salt, cipher derives key and IV from passphrase and salt, and the salt travels inside the
 * output so decrypt can derive the same pair. Each call builds its own Cipher and digest, so the
 * static methods share no state and can run from any thread. The same text encrypted twice gives
 * different output, because the salt differs.
 */
package com.mitevan.epim.shared.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS#5 padding) with a key and IV derived from a passphrase and a random 8-byte salt
 * in the OpenSSL way (EVP_BytesToKey with MD5). The text is Base64 of "Salted__", the salt and the
 * cipher text, as the peer of TrustedAuth exchanges it.
 */
public class Aes256 {

	private static final byte[] SALTED = "Salted__".getBytes(StandardCharsets.US_ASCII);

	public static String encrypt(String text, String passphrase) throws Exception {
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, passphrase, salt);
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// Output layout: 8 magic bytes, 8 salt bytes, then the cipher text. PKCS#5 pads to the
		// next multiple of 16, so a 5-byte text gives 16 cipher bytes and 32 bytes in all, and a
		// 16-byte text gives 32 cipher bytes.
		byte[] out = new byte[16 + encrypted.length];
		System.arraycopy(SALTED, 0, out, 0, 8);
		System.arraycopy(salt, 0, out, 8, 8);
		System.arraycopy(encrypted, 0, out, 16, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String text, String passphrase) throws Exception {
		byte[] in = Base64.getDecoder().decode(text);
		// Fewer than 16 bytes, or a first block without the magic, cannot hold a salt. A wrong
		// passphrase is not detected here; it only shows up later, in doFinal or in the decoded
		// text.
		if (in.length < 16 || !Arrays.equals(SALTED, Arrays.copyOfRange(in, 0, 8))) {
			throw new IllegalArgumentException("Not a salted AES-256 text");
		}
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, passphrase, Arrays.copyOfRange(in, 8, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String passphrase, byte[] salt) throws Exception {
		// EVP_BytesToKey: D_i = MD5(D_(i-1) || passphrase || salt) until 32 key and 16 IV bytes.
		byte[] pass = passphrase.getBytes(StandardCharsets.UTF_8);
		byte[] keyAndIv = new byte[48];
		byte[] d = new byte[0];
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// MD5 yields 16 bytes per round, so n runs 0, 16, 32: three rounds fill the 48 bytes, and
		// the min only trims a final copy that would overrun. Each round feeds the previous digest
		// back in; the first round starts from the empty array.
		for (int n = 0; n < 48; n += d.length) {
			md5.update(d);
			md5.update(pass);
			md5.update(salt);
			d = md5.digest();
			System.arraycopy(d, 0, keyAndIv, n, Math.min(d.length, 48 - n));
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Bytes 0 to 31 become the AES-256 key and bytes 32 to 47 the CBC IV, so both sides derive
		// both from the same passphrase and salt.
		cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
		return cipher;
	}
}
