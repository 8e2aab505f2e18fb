package com.quatelin.utils;

/**
 * Byte array helpers for block ciphers.
 */
public class ByteUtils {

	/**
	 * Pads to a whole number of blocks. Always adds 1 to blockSize bytes, each holding the number
	 * of bytes added, so depad needs no size.
	 */
	public static byte[] pad(byte[] data, int blockSize) {
		int padding = blockSize - (data.length % blockSize);
		byte[] padded = new byte[data.length + padding];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = data.length; i < padded.length; i++) {
			padded[i] = (byte) padding;
		}
		return padded;
	}

	/**
	 * Removes the padding that pad added.
	 */
	public static byte[] depad(byte[] data) throws Exception {
		int padding = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
		if (padding < 1 || padding > data.length) {
			throw new Exception("Bad padding");
		}
		byte[] result = new byte[data.length - padding];
		System.arraycopy(data, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Reads four bytes at offset as a big-endian int.
	 */
	public static int byte2int(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}
}
