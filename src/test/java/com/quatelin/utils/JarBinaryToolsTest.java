/*
 * Tests that JarTools.addToJar writes files into a jar under a directory prefix and replaces
 * entries with the same path, and that addManifestAttributes merges attributes into an existing
 * manifest or creates one. It also tests that BinaryUtils.inject overwrites every occurrence of a
 * marker in a file, pads with zero bytes and leaves no open descriptor on the file. Each test
 * builds its inputs in the rule's temporary folder, so every run starts from fresh files.
 */
package com.quatelin.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JarTools (entries, manifest) and BinaryUtils.inject. */
public class JarBinaryToolsTest {
	/**
	 * JUnit creates a new directory before each test and deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes one entry whose content is the UTF-8 bytes of text.
	 */
	private static void put(ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	/**
	 * If the entry is missing, getEntry returns null, so the test fails with an exception rather
	 * than with an assertion.
	 */
	private static String read(JarFile jar, String name) throws Exception {
		return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), "UTF-8");
	}

	@Test
	public void addEntriesAndManifestAttributes() throws Exception {
		File jar = tmp.newFile("p.jar");
		// the manifest is not the first entry
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
			put(z, "com/a.txt", "old");
			// The blank line after the headers ends the main section, and Main-Class is checked
			// later to show that existing attributes survive the merge.
			put(z, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nMain-Class: x.Y\r\n\r\n");
		}
		File dir = tmp.newFolder();
		// Neither file exists yet, so the next addToJar sees one null file and one missing file.
		File a = new File(dir, "a.txt"), r = new File(dir, "r.txt");
		// null and missing files are skipped and replace nothing
		JarTools.addToJar(jar, new File[] {null, a}, "com");
		try (JarFile jf = new JarFile(jar)) {
			// The entry is unchanged, which shows the skipped files did not remove or empty it.
			assertEquals("old", read(jf, "com/a.txt"));
		}
		Files.write(a.toPath(), "new".getBytes("UTF-8"));
		Files.write(r.toPath(), "root".getBytes("UTF-8"));

		// Prefix "com" plus the name a.txt targets com/a.txt and replaces "old"; the empty prefix
		// on the next line puts r.txt at the jar root.
		JarTools.addToJar(jar, new File[] {a}, "com");
		JarTools.addToJar(jar, new File[] {r}, "");
		JarTools.addManifestAttributes(jar, Collections.singletonMap("Plugin", "demo"));
		try (JarFile jf = new JarFile(jar)) {
			assertEquals("new", read(jf, "com/a.txt"));
			assertEquals("root", read(jf, "r.txt"));
			Attributes main = jf.getManifest().getMainAttributes();
			assertEquals("x.Y", main.getValue("Main-Class"));
			assertEquals("demo", main.getValue("Plugin"));
		}

		// a manifest that cannot be read fails the add, and the jar keeps its own
		try {
			// The text has no "name: value" header, so the add must throw.
			JarTools.addToJar(jar, new ByteArrayInputStream("no header\r\n".getBytes("UTF-8")), "META-INF/MANIFEST.MF");
			fail("bad manifest");
		} catch (Exception expected) {
		}
		try (JarFile jf = new JarFile(jar)) {
			// Plugin is still "demo", which shows the failed add left the jar's manifest as it
			// was.
			assertEquals("demo", jf.getManifest().getMainAttributes().getValue("Plugin"));
		}

		// a jar without a manifest gets one
		File bare = tmp.newFile("bare.jar");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bare))) {
			put(z, "x.txt", "x");
		}
		// bare.jar has no manifest entry, so this call must create one and still keep x.txt.
		JarTools.addManifestAttributes(bare, Collections.singletonMap("Plugin", "bare"));
		try (JarFile jf = new JarFile(bare)) {
			assertEquals("bare", jf.getManifest().getMainAttributes().getValue("Plugin"));
			assertEquals("x", read(jf, "x.txt"));
		}
	}

	@Test
	public void injectReplacesAndClosesTheFile() throws Exception {
		File bin = tmp.newFile("b.bin");
		// Two markers are separated by a non-ASCII byte, and a zero byte leads the file.
		Files.write(bin.toPath(), new byte[] {0, 'T', 'A', 'G', '!', (byte) 0xFF, 'T', 'A', 'G', '!'});
		// "ab" is two bytes shorter than "TAG!", so each marker becomes a, b, 0, 0; the file keeps
		// its 10 bytes and the bytes around the markers are unchanged.
		BinaryUtils.inject(bin, "TAG!", "ab");
		assertArrayEquals(new byte[] {0, 'a', 'b', 0, 0, (byte) 0xFF, 'a', 'b', 0, 0}, Files.readAllBytes(bin.toPath()));
		// no descriptor of this process still refers to the file (Linux /proc)
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				// A listed descriptor can close before its link is read, for example the directory
				// stream's own, so that IOException is ignored.
				try {
					// toRealPath resolves symbolic links in the temporary path, so it can be
					// compared with the resolved targets of the links under /proc/self/fd.
					assertNotEquals(bin.toPath().toRealPath(), Files.readSymbolicLink(fd));
				} catch (java.io.IOException gone) {
				}
			}
		}
	}
}
