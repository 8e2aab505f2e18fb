/*
 * Checks two pipe classes and the battery enum lookups under Robolectric. The first test writes
 * through the output descriptor of a MobilePipe and reads the same bytes back through its input
 * descriptor. The FIFO test connects a writer to a PausableFilePipeReader that copies into a file.
 * It uses the count of debug log entries, gathered by reads and polled by await, to know when the
 * reader has taken each write. The last test maps raw BatteryManager codes to enum values.
 */
package com.quatelin.mobile.io;

import static org.junit.Assert.*;

import android.os.BatteryManager;

import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.listeners.BatteryInfoListener.ChargerType;
import com.quatelin.mobile.listeners.BatteryInfoListener.Health;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class PipeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pipeCarriesWrittenBytes() throws Exception {
		MobilePipe pipe = new MobilePipe(null, null);
		FileOutputStream out = new FileOutputStream(pipe.getOutput());
		out.write("frame".getBytes("UTF-8"));
		// The pipe is closed before anything is read, so the test expects bytes already written to
		// stay readable after close.
		pipe.close();
		byte[] read = new byte[5];
		// The 5-byte buffer matches the five UTF-8 bytes of "frame", so a count of 5 means the
		// whole frame came back in one read.
		assertEquals(5, new FileInputStream(pipe.getInput()).read(read));
		assertEquals("frame", new String(read, "UTF-8"));
	}

	/**
	 * Counts entries logged under Debug.TAG with this exact text. The FIFO test treats each entry
	 * as one read by the reader, so after "kept1" and "dropped" it waits for two.
	 */
	private static int reads() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Debug.TAG))
			if (item.msg.equals("WE ARE HERE")) n++;
		return n;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s in all. It then checks once more, so a timeout
		// fails the assertion instead of letting the test go on.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
		assertTrue(condition.call());
	}

	/** The reader on a real OS pipe (a FIFO): bytes that arrive while paused are dropped. */
	@Test
	public void pausedBytesAreDropped() throws Exception {
		// Turns on debug logging so the reader's log entries exist for reads() to count.
		Debug.enabled = true;
		final File fifo = new File(folder.getRoot(), "fifo");
		final File target = folder.newFile("video");
		// Needs the host's mkfifo command, and an exit code of 0 means the FIFO was created.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Opening a FIFO for writing blocks until some process opens it for reading, so the writer
		// is opened on another thread while this thread opens the reading end at the next line.
		Future<FileOutputStream> writer = executor.submit(new Callable<FileOutputStream>() {
			public FileOutputStream call() throws Exception { return new FileOutputStream(fifo); }
		});
		final FileInputStream in = new FileInputStream(fifo);
		FileOutputStream out = writer.get();
		executor.shutdown();
		PausableFilePipeReader reader = new PausableFilePipeReader(target);
		reader.setFileDescriptor(in.getFD());

		out.write("kept1".getBytes("UTF-8"));
		// Waits until "kept1" has landed in the file before pausing, so the pause cannot overtake
		// the first write.
		await(() -> target.length() == 5);
		reader.pause();
		out.write("dropped".getBytes("UTF-8"));
		// Waits for the second read, the one that took "dropped" while paused; resuming earlier
		// could let those bytes be kept.
		await(() -> reads() == 2);
		reader.resume();
		out.write("kept2".getBytes("UTF-8"));
		// Closing the writing end gives the reader end-of-file.
		out.close();
		// 10 bytes is "kept1" plus "kept2". The extra 100 ms sleep lets any late bytes reach the
		// file before its content is checked.
		await(() -> target.length() == 10);
		Thread.sleep(100);
		assertEquals("kept1kept2", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
	}

	@Test
	public void batteryCodesMapToTheirNames() {
		assertEquals(ChargerType.AC, ChargerType.valueOf(BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals(ChargerType.USB, ChargerType.valueOf(BatteryManager.BATTERY_PLUGGED_USB));
		// A charger code of 0 is expected to map to NONE.
		assertEquals(ChargerType.NONE, ChargerType.valueOf(0));
		assertEquals(Health.OVERHEAT, Health.valueOf(BatteryManager.BATTERY_HEALTH_OVERHEAT));
		assertEquals(Health.COLD, Health.valueOf(BatteryManager.BATTERY_HEALTH_COLD));
		// 999 is not a BatteryManager health code, and the test expects unmapped codes to fall
		// back to UNKNOWN.
		assertEquals(Health.UNKNOWN, Health.valueOf(999));
	}
}
