package com.quatelin.crypto;

/**
 * The encryption schemes Cryptography can hand its work to.
 */
public enum EncryptionScheme {
	XTEA
}
