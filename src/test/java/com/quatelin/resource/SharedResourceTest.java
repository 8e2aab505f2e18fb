/*
 * Tests SharedResource, which records library jars inside an application jar and adds or replaces
 * entries in it. The test then starts a child JVM whose class path holds the application jar but
 * not the library jar, with SystemLoader as the system class loader. The child finds the library's
 * resource only if load adds the recorded libraries. Failure cases check that a bad manifest
 * leaves the jar's own manifest in place and that a missing jar is reported.
 */
package com.quatelin.resource;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedResourceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The system class loader of the child JVM: a URLClassLoader, as load() needs. */
	public static class SystemLoader extends URLClassLoader
	{
		/**
		 * When java.system.class.loader names a class, the JVM calls this one-argument constructor
		 * with the default system loader as parent; the empty URL list means every class still
		 * comes through that parent.
		 */
		public SystemLoader(ClassLoader parent)
		{
			super(new URL[0], parent);
		}
	}

	/** Runs in the child JVM: loads the shared libraries, then finds a library's resource. */
	public static class Child
	{
		public static void main(String[] args) throws Exception
		{
			SharedResource.load();
			// Exit code 0 means the library's resource became visible after load; 3 means it did
			// not, and the parent asserts 0.
			System.exit(ClassLoader.getSystemResource("shared/hello.txt") != null ? 0 : 3);
		}
	}

	private File jar(String name, Manifest manifest, String entry, String text) throws Exception
	{
		File file = folder.newFile(name);
		// A null manifest writes a jar with no manifest entry, as used for the library.
		JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(file)) : new JarOutputStream(new FileOutputStream(file), manifest);
		out.putNextEntry(new ZipEntry(entry));
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private static String read(JarFile jar, String entry) throws Exception
	{
		return new Scanner(jar.getInputStream(jar.getEntry(entry)), "UTF-8").useDelimiter("\\A").next();
	}

	private static String path(Class<?> cls) throws Exception
	{
		// The directory or jar that holds the class's code, used to build the child's class path.
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void sharedLibrariesLoadIntoTheSystemLoader() throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Main-Class", "app.Main");
		File app = jar("app.jar", manifest, "app/readme.txt", "old");
		File lib = jar("lib.jar", null, "shared/hello.txt", "hello");

		SharedResource.share(app, new File[] {lib});
		SharedResource.addToJar(app, new ByteArrayInputStream("new".getBytes("UTF-8")), "APP/README.TXT");
		JarFile jar = new JarFile(app);
		assertEquals("app.Main", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		// share lists each library by file name, followed by ';', in data/resource.shared.
		assertTrue(read(jar, "data/resource.shared").contains("lib.jar;"));
		assertEquals("new", read(jar, "APP/README.TXT"));
		// Adding "APP/README.TXT" replaced "app/readme.txt", so names are matched without regard
		// to case, while the manifest stayed intact.
		assertNull(jar.getEntry("app/readme.txt"));
		jar.close();
		// No leftover work file named after the jar plus "tmp" remains.
		assertFalse(new File(app.getPath() + "tmp").exists());

		// A manifest that cannot be read fails the add, and the jar keeps its own
		try
		{
			// "no header" is not a valid manifest, so the add fails and the jar keeps its original
			// Main-Class.
			SharedResource.addToJar(app, new ByteArrayInputStream("no header\r\n".getBytes("UTF-8")), "META-INF/MANIFEST.MF");
			fail("bad manifest");
		}
		catch (Exception expected)
		{
		}
		jar = new JarFile(app);
		assertEquals("app.Main", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		jar.close();

		// -Xshare:off disables class data sharing, and --add-opens opens java.base's java.net
		// package to unnamed modules for reflection; lib.jar is deliberately left off -cp.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Xshare:off", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-Djava.system.class.loader=" + SystemLoader.class.getName(),
				"-cp", path(SharedResource.class) + File.pathSeparator + path(SharedResourceTest.class) + File.pathSeparator + app.getPath(),
				Child.class.getName()).inheritIO().start();
		assertEquals(0, child.waitFor());

		try
		{
			SharedResource.addToJar(new File(folder.getRoot(), "missing.jar"), new FileInputStream(lib), "x");
			fail("no jar to add to");
		}
		catch (Exception expected)
		{
			// The message starts with the entry name and then the jar it could not be added to.
			assertTrue(expected.getMessage().startsWith("Could not add x to "));
		}
	}
}
