package com.quatelin.mobile.media;

/**
 * A file that one video recording is written to. A recorder locks it while it writes, so that no
 * second recording takes the same file.
 */
public class VideoFragment {

	private String location;

	private boolean locked = false;

	public VideoFragment(String location) {
		this.location = location;
	}

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized void lock() {
		locked = true;
	}

	public synchronized void unlock() {
		locked = false;
	}

	/**
	 * @return the path of the file the video goes to
	 */
	public String getLocation() {
		return location;
	}
}
