/*
 * Tests Log: a file log named from a quoted pattern whose '#' becomes a counter, level filtering,
 * listeners, a copy stream, a header, rotation that zips the previous file, and sending lines to a
 * remote socket. Lines are written asynchronously, so the tests poll with waitFor rather than
 * checking right after logging. A TemporaryFolder gives each test an empty directory, so file
 * numbering always starts from 1.
 */
package com.quatelin.log;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File log, levels, listeners, copy stream, rotation with zipped archives, remote log. */
public class LogTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, then asserts once more, so a condition still
	 * false fails the test instead of passing silently.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private String format(String prefix) {
		// Everything but the '#' is in single quotes, so only the '#' is replaced; for prefix
		// "app" the first file becomes app-1.log.
		return "'" + tmp.getRoot() + "/" + prefix + "-'#'.log'";
	}

	@Test
	public void fileLogLevelsListenersAndCopy() throws Exception {
		Log log = Log.createLog(format("app"), Log.LogLevel.INFO);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		log.setToStream(copy);
		final List<LogElement> heard = Collections.synchronizedList(new ArrayList<LogElement>());
		// Every element that passes the level filter reaches this list. It is synchronized because
		// the listener runs on the logging side, not the test thread.
		log.attachLogListener(heard::add);
		log.setHeader("hdr");
		log.start();
		// DEBUG is below the INFO threshold, so "hidden" reaches no file, copy or listener. That
		// is why waitFor expects exactly 2 heard elements.
		log.log(Log.LogLevel.DEBUG, "hidden");
		log.log(Log.LogLevel.WARNING, new IllegalStateException("boom"), "shown");
		// A message without a level passes the INFO threshold; it is the second heard element.
		log.log("plain");
		waitFor(() -> heard.size() == 2);
		log.stop();

		assertEquals(new File(tmp.getRoot(), "app-1.log"), log.getLogFile());
		String text = read(log.getLogFile());
		// Each line carries the calling class and method and the header in angle brackets. The
		// WARNING line shows its level in parentheses and also includes the exception message
		// "boom".
		assertTrue(text, text.contains("LogTest.fileLogLevelsListenersAndCopy") && text.contains("<hdr> (WARNING) shown"));
		assertTrue(text, text.contains("boom") && text.contains("<hdr> plain") && !text.contains("hidden"));
		// The copy stream receives exactly the text written to the file.
		assertEquals(text, copy.toString("UTF-8"));
	}

	@Test
	public void restartAndRotationZipOldFiles() throws Exception {
		final File first = new File(tmp.getRoot(), "g-1.log"), second = new File(tmp.getRoot(), "g-2.log");
		final File third = new File(tmp.getRoot(), "g-3.log");
		// On a fresh folder the started log is expected to be on g-2.log, with g-1.log compressed
		// into g-1.log.zip and deleted.
		Log log = Log.createStartedLog(format("g"));
		Log.setGlobalLog(log);
		assertEquals(second, Log.getGlobalLogFile());
		Log.globalLog("after restart");
		// Compression and writing finish in the background, so the check polls.
		waitFor(() -> !first.exists() && new File(first + ".zip").exists() && second.length() > 0);

		// switch files as the size check does
		Method cycle = Log.class.getDeclaredMethod("cycleLogFile");
		// cycleLogFile is private; calling it by reflection forces a switch without writing enough
		// data to hit the size limit.
		cycle.setAccessible(true);
		cycle.invoke(log);
		Log.globalLog("after cycle");
		// After the switch, g-2.log is zipped away and new lines go to g-3.log.
		waitFor(() -> !second.exists() && third.length() > 0);
		log.stop();
		assertTrue(read(third).contains("after cycle"));
		try (ZipFile zip = new ZipFile(second + ".zip")) {
			// The zip entry has the bare file name, and the archive holds only lines written
			// before the switch.
			String old = new String(zip.getInputStream(zip.getEntry("g-2.log")).readAllBytes(), "UTF-8");
			assertTrue(old, old.contains("after restart") && !old.contains("after cycle"));
		}
	}

	@Test
	public void remoteLog() throws Exception {
		// Port 0 with a backlog of 1 on loopback gives one free local port for the single remote
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Log log = Log.createLog(format("r"));
			log.logToRemoteHost(new URL("http://127.0.0.1:" + server.getLocalPort()));
			log.establishRemoteLogging();
			try (Socket s = server.accept()) {
				// The timeout makes readLine fail after 5 s instead of blocking forever if no line
				// arrives.
				s.setSoTimeout(5000);
				Thread.sleep(300);
				log.start();
				log.log(Log.LogLevel.INFO, "to remote");
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				// A remote line starts with "[" plus the user name and " on ", and ends with the
				// level in parentheses and the message.
				assertTrue(line, line.startsWith("[" + System.getProperty("user.name") + " on ") && line.endsWith("(INFO) to remote"));
			} finally {
				// Stopped in finally so the logging thread ends even when the assertion fails.
				log.stop();
			}
		}
	}
}
