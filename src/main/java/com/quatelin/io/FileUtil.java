package com.quatelin.io;

import java.util.UUID;

/**
 * File name helpers.
 */
public class FileUtil {

	/**
	 * A new unique file name without an extension.
	 */
	public static String generateFileName() {
		return generateFileName("");
	}

	/**
	 * A new unique file name ending in the given extension, e.g. ".tmp".
	 */
	public static String generateFileName(String extension) {
		return UUID.randomUUID().toString().replace("-", "") + extension;
	}
}
