package com.quatelin.crypto;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A symmetric cipher over streams, byte arrays and strings.
 */
public interface Encrypter {

	void setEncryptionInformation(EncryptionScheme scheme, String key) throws Exception;

	void encrypt(InputStream in, OutputStream out) throws Exception;

	void decrypt(InputStream in, OutputStream out) throws Exception;

	byte[] encrypt(byte[] data) throws Exception;

	byte[] decrypt(byte[] data) throws Exception;

	String encrypt(String data) throws Exception;

	String decrypt(String data) throws Exception;
}
