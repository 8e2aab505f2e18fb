package com.quatelin.crypto;

/**
 * Message digests, named as java.security.MessageDigest knows them.
 */
public enum HashType {
	MD5("MD5");

	private final String algorithm;

	HashType(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
