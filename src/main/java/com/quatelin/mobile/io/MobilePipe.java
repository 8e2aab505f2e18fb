package com.quatelin.mobile.io;

import android.annotation.SuppressLint;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * An operating system pipe
 * 
 * 
 */
public class MobilePipe {

	public MobilePipe(PipeWriter writer, PipeReader reader) throws Exception {

		this.writer = writer;
		this.reader = reader;
		// The handlers must be assigned before create() because create() passes each of them its
		// end of the pipe.
		create();
	}

	/**
	 * Return the file descriptor to be read from
	 * 
	 * @return
	 */
	public FileDescriptor getInput() {

		// createPipe() returns the read end at index 0 and the write end at index 1.
		return pipe[0].getFileDescriptor();
	}

	/**
	 * Return the file descriptor to write to
	 * 
	 * @return
	 */
	public FileDescriptor getOutput() {

		return pipe[1].getFileDescriptor();
	}

	/**
	 * Closes the write end, so that the reader sees the end of the data once it has read what is
	 * left in the pipe. The reader closes the read end itself when it is done.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {

		pipe[1].close();
	}

	/**
	 * Create a pipe which allows data to be both written and read
	 * 
	 */
	@SuppressLint("NewApi")
	private void create() throws Exception {

		// An IOException from createPipe() is thrown out of the constructor.
		pipe = ParcelFileDescriptor.createPipe();

		// A null writer or reader is skipped, leaving that end for the caller to use via
		// getOutput() or getInput().
		if (writer != null) {
			writer.setFileDescriptor(getOutput());
		}

		if (reader != null) {
			reader.setFileDescriptor(getInput());
		}
	}

	/** This writes data to the pipe */
	private PipeWriter writer = null;

	/** This reads data from a pipe */
	private PipeReader reader = null;

	private ParcelFileDescriptor[] pipe = null;

	/** Receives the file descriptor of one end of a pipe */
	public static interface PipeDataHandler {
		public void setFileDescriptor(FileDescriptor fd);
	}

	public static interface PipeWriter extends PipeDataHandler {

	}

	public static interface PipeReader extends PipeDataHandler {

	}

}
