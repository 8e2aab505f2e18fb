/*
 * A stream cipher that Cryptography keys through setEncryptionInformation before calling encrypt
 * or decrypt, which read in and write out.
 */
package com.quatelin.crypto;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A symmetric cipher over streams.
 */
public interface Encrypter {

	void setEncryptionInformation(EncryptionScheme scheme, String key) throws Exception;

	void encrypt(InputStream in, OutputStream out) throws Exception;

	void decrypt(InputStream in, OutputStream out) throws Exception;
}
