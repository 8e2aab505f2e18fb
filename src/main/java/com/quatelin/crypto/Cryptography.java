package com.quatelin.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Encrypts and decrypts streams with the chosen scheme, and computes digests.
 */
public class Cryptography {

	private EncryptionScheme scheme = EncryptionScheme.XTEA;

	public void setEncryptionScheme(EncryptionScheme scheme) {
		this.scheme = scheme;
	}

	/**
	 * Neither stream is closed, so more may be written to out afterwards.
	 */
	public void encrypt(InputStream in, OutputStream out, String key) throws Exception {
		createEncrypter(key).encrypt(in, out);
	}

	/**
	 * Neither stream is closed, so more may be written to out afterwards.
	 */
	public void decrypt(InputStream in, OutputStream out, String key) throws Exception {
		createEncrypter(key).decrypt(in, out);
	}

	private Encrypter createEncrypter(String key) throws Exception {
		Encrypter encrypter;
		switch (scheme) {
		case XTEA:
			encrypter = new XTEAEncrypter();
			break;
		default:
			throw new Exception("Unsupported encryption scheme " + scheme);
		}
		encrypter.setEncryptionInformation(scheme, key);
		return encrypter;
	}

	/**
	 * The digest of the string's bytes as lower-case hex.
	 */
	public static String getHash(HashType type, String data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : getRawHash(type, data.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static byte[] getRawHash(HashType type, byte[] data) throws Exception {
		return MessageDigest.getInstance(type.getAlgorithm()).digest(data);
	}
}
