package com.quatelin.mobile.social;

import java.io.Serializable;
import java.net.URL;

/**
 * A path (album) of a social account, with the location of its cached image.
 */
public class SocialPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String pathId;

	private final String pathName;

	private final URL pathImage;

	public SocialPath(String pathId, String pathName, URL pathImage) {
		this.pathId = pathId;
		this.pathName = pathName;
		this.pathImage = pathImage;
	}

	public String getPathId() {
		return pathId;
	}

	public String getPathName() {
		return pathName;
	}

	/**
	 * @return a file URL of the cached image; the file may not exist
	 */
	public URL getPathImage() {
		return pathImage;
	}
}
