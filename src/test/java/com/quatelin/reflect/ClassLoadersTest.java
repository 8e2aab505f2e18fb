/*
 * Tests OverridingClassLoader and ZipClassLoader using jars and in-memory zips that hold a byte
 * copy of Plugin's class file and a text entry. Loading Plugin through either loader must give a
 * distinct Class defined by that loader, while JDK classes still come from the bootstrap loader.
 * Resource lookups show which jar supplies a duplicated entry, and that ZipClassLoader serves
 * resources as res: URLs.
 */
package com.quatelin.reflect;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoadersTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static class Plugin
	{
		@Override
		public String toString()
		{
			// A fixed result lets the test confirm that an instance of the separately loaded copy
			// behaves like the original.
			return "plugin";
		}
	}

	/**
	 * The class-file path of the nested class, e.g.
	 * com/quatelin/reflect/ClassLoadersTest$Plugin.class.
	 */
	private static final String PLUGIN = Plugin.class.getName().replace('.', '/') + ".class";

	/** A zip holding a copy of Plugin's class file and the given text entry. */
	private static byte[] zip(String entry, String text) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry(PLUGIN));
		// The bytes are identical to the test's own Plugin, so a different Class object can only
		// come from a different defining loader.
		InputStream in = ClassLoadersTest.class.getResourceAsStream("/" + PLUGIN);
		in.transferTo(out);
		in.close();
		out.putNextEntry(new ZipEntry(entry));
		out.write(text.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}

	private URL jar(String name, String text) throws Exception
	{
		// Each jar holds Plugin and an a.txt entry with the given text, so jars differ only in
		// that text.
		File file = folder.newFile(name);
		OutputStream out = new FileOutputStream(file);
		out.write(zip("a.txt", text));
		out.close();
		return file.toURI().toURL();
	}

	private static String read(InputStream in)
	{
		// The \A delimiter makes the whole stream one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void overridingLoaderDefinesItsOwnCopyFirst() throws Exception
	{
		OverridingClassLoader loader = new OverridingClassLoader(new URL[] {jar("one.jar", "one")}, true);
		loader.addURL(jar("two.jar", "two"));
		Class<?> cls = loader.loadClass(Plugin.class.getName());
		// The loader defined Plugin itself instead of delegating to its parent, which already has
		// it; the second loadClass returns the same cached Class.
		assertSame(loader, cls.getClassLoader());
		assertNotSame(Plugin.class, cls);
		assertSame(cls, loader.loadClass(Plugin.class.getName()));
		assertEquals("plugin", cls.getDeclaredConstructor().newInstance().toString());
		assertSame(String.class, loader.loadClass("java.lang.String"));
		// a.txt exists in both one.jar and two.jar, and the copy from one.jar wins; the leading
		// slash is accepted.
		assertEquals("locked to the first jar", "one", read(loader.getResourceAsStream("/a.txt")));

		loader.unlockClass("a.txt");
		loader.addURL(jar("three.jar", "three"));
		// After unlockClass("a.txt") and adding three.jar, the lookup returns the copy in
		// three.jar.
		assertEquals("three", read(loader.getResourceAsStream("a.txt")));
	}

	@Test
	public void zipLoaderServesClassesAndResResources() throws Exception
	{
		// Built from in-memory zip bytes; add then appends a jar on disk.
		ZipClassLoader loader = new ZipClassLoader(zip("data/b.txt", "bee"));
		loader.add(jar("one.jar", "one"));
		Class<?> cls = loader.loadClass(Plugin.class.getName());
		assertSame(loader, cls.getClassLoader());
		assertEquals("plugin", cls.getDeclaredConstructor().newInstance().toString());
		assertSame(cls, loader.loadClass(Plugin.class.getName()));
		assertSame(String.class, loader.loadClass("java.lang.String"));

		URL url = loader.getResource("data/b.txt");
		// Entries are exposed as res: URLs that stream the entry's bytes.
		assertEquals("res", url.getProtocol());
		assertEquals("bee", read(url.openStream()));
		assertEquals("one", read(loader.getResourceAsStream("/a.txt")));
		// A missing entry gives null from getResourceAsStream, yet getResource still returns a URL
		// whose openStream throws FileNotFoundException.
		assertNull(loader.getResourceAsStream("none.txt"));
		try
		{
			loader.getResource("none.txt").openStream();
			fail("no such entry");
		}
		catch (java.io.FileNotFoundException expected)
		{
		}
		try
		{
			loader.loadClass("no.Such");
			fail("no such class");
		}
		catch (ClassNotFoundException expected)
		{
		}
	}
}
