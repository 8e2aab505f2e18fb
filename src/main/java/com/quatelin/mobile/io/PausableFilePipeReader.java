/*
 * Copies what arrives on the read end of a pipe into a file on a background thread, dropping data
 * that arrives while paused. MobilePipe hands over the descriptor when it is built with this
 * reader, and that starts the thread at once. The thread ends when the pipe reports end of data,
 * as after MobilePipe.close, and then closes both streams.
 */
package com.quatelin.mobile.io;

import com.quatelin.mobile.debug.Debug;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PausableFilePipeReader implements MobilePipe.PipeReader {

	public static int BUFFER_SIZE = 2*1024;

	private FileDescriptor fd = null;

	private File file = null;

	public PausableFilePipeReader(File file) {

		super();
		this.file = file;
	}

	public PausableFilePipeReader(String filePath) {

		this(new File(filePath));
	}

	@Override
	public void setFileDescriptor(FileDescriptor fd) {

		this.fd = fd;
		// Each call starts another copying thread.
		startReaderThread();
	}

	/**
	 * Volatile so the copying thread sees pause and resume made from other threads.
	 */
	private volatile boolean paused = false;

	public void pause() {

		paused = true;
	}

	public void resume() {

		paused = false;
	}

	private void startReaderThread() {

		Thread t = new Thread() {
			@Override
			public void run() {

				InputStream is = null;
				FileOutputStream fos = null;
				try {
					byte[] buffer = new byte[BUFFER_SIZE];

					try {
						is = new FileInputStream(fd);
						// Opening the file this way empties any existing content.
						fos = new FileOutputStream(file);

						Debug.log("WE ARE ABOUT TO BLOCK");
						int count;
						while ((count = is.read(buffer)) != -1) {

							Debug.log("WE ARE HERE");

							// Data read while paused is dropped
							if (paused == false) {
								fos.write(buffer, 0, count);
							}
						}

					} catch (Exception e) {

						Debug.log("Problem writing to file", e);
					}
				} finally {

					Debug.log("END REACHED");
					try {

						// If opening failed, the stream is still null and the resulting exception
						// is ignored.
						is.close();
					} catch (Exception e) {

					}
					try {

						fos.close();
					} catch (Exception e) {

					}
				}

			}
		};

		t.start();
	}

}
