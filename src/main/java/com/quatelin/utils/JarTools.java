package com.quatelin.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

public class JarTools {

	public static void main(String[] args) {
		try {
			addToJar(new File("C:\\multiplayer.zip"), new File[] { new File("C:\\GrayFilter.class"), new File("C:\\GrayFilter1.class")}, "com/");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * For class com.a.B loaded from file:/x.jar with name "r.png", this gives
     * "jar:file:/x.jar!/com/a/r.png". The rebuilt URL is used only when it differs from the one
     * the class loader returned.
     */
    public static URL getResource(Class clazz, String name) {
        URL result = clazz.getResource(name);

        if ((result != null) && ("jar".equalsIgnoreCase(result.getProtocol()))) {
            URL classSourceLocationURL = clazz.getProtectionDomain().getCodeSource().getLocation();

            String urlString = MessageFormat.format(
                "jar:{0}!/{1}/{2}", 
                classSourceLocationURL.toExternalForm(), 
                packageNameOfClass(clazz).replace(".", "/"), 
                name
            );

            if (!urlString.equals(result.toExternalForm())) {
                try {
                    result = new URL(urlString);
                } catch (MalformedURLException malformedURLException) {
                    throw new RuntimeException(malformedURLException);
                }
            }
        }

        return result;
    }

    /**
     * Returns "" for a class in the default package.
     */
    public static String packageNameOfClass(Class clazz) {
        String result = "";
        String className = clazz.getName();
        int lastPeriod = className.lastIndexOf(".");

        if (lastPeriod > -1) {
            result = className.substring(0, lastPeriod);
        }

        return result;
    }    
    
    
    /**
     * Returns the path to the JAR from which the specified {@code class} was
	 * loaded; this will be the jar containing a class file structured
	 * {@link java.util.zip.ZipFile} format.
     *
     * @param cls   Class whose parental JAR is being evaluated
     * @return {@link File} for the JAR file containing the specified class
     * @throws Exception    If the path is corrupt
     */
	public static File getJarFilePath(Class<?> cls) throws Exception {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

    /**
     * Returns the path to the JAR from which this class was loaded;
	 * this will be the jar containing a class file structured
	 * {@link java.util.zip.ZipFile} format.
     *
     * @return {@link File} for the JAR file containing this class
     * @throws Exception    If the path is corrupt
     */
	public static File getJarFilePath() throws Exception {
		return new File(JarTools.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * Given keys overwrite main attributes of the same name. The jar is closed before
	 * replaceManifest rewrites the file.
	 */
	public static void addManifestAttributes(File pluginJar, Map<String,String> attributes) throws Exception {
		JarFile jFile = null;

		jFile = new JarFile(pluginJar);
		Manifest mf = jFile.getManifest();
		// A jar without one gets a new manifest; main attributes are written only under a version
		if (mf == null) {
			mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		}

		Attributes atr = mf.getMainAttributes();
		for (String key : attributes.keySet())
			atr.putValue(key, attributes.get(key));

		jFile.close();
		replaceManifest(pluginJar, mf);
	}

	/**
	 * The manifest is serialized in memory and passed under META-INF/MANIFEST.MF, which the stream
	 * overload treats as a replacement rather than a new entry.
	 */
	public static void replaceManifest(File pluginJar, Manifest manifest) throws Exception {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;

		try {
			baos = new ByteArrayOutputStream();
			manifest.write(baos);
			bais = new ByteArrayInputStream(baos.toByteArray());
			addToJar(pluginJar, bais, "META-INF/MANIFEST.MF");
		} finally {
			if (baos != null) baos.close();
			if (bais != null) bais.close();
		}
	}


	public static void addToJar(File pluginJar, InputStream fileToAdd, String location) throws Exception {
		FileInputStream source = null;
		FileOutputStream fos = null;

		try {
			// The copy goes to a sibling file, e.g. "a.jar" becomes "a.jartmp". The original is
			// deleted only after both streams are closed.
			File temp = new File(pluginJar.getPath() + "tmp");
			source = new FileInputStream(pluginJar);
			fos = new FileOutputStream(temp);
			addToJar(source, fos, fileToAdd, location);
			source.close();
			fos.flush();
			fos.close();

			if (!pluginJar.delete())
				throw new Exception();

			temp.renameTo(pluginJar);
		} catch (Throwable t) {
			// Every failure, including a failed delete, surfaces as this message without the
			// cause.
			throw new Exception("Could not add " + location + " to " + pluginJar.getPath());
		} finally {
			if (source != null) {
				source.close();
			}

			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
	}

	public static void addToJar(File pluginJar, File[] filesToAdd, String location) throws Exception {
		FileInputStream source = null;
		FileOutputStream fos = null;

		try {
			File temp = new File(pluginJar.getPath() + "tmp");
			source = new FileInputStream(pluginJar);
			fos = new FileOutputStream(temp);
			addToJar(source, fos, filesToAdd, location);
			source.close();
			fos.flush();
			fos.close();

			if (!pluginJar.delete())
				throw new Exception();

			temp.renameTo(pluginJar);
		} catch (Throwable t) {
			throw new Exception("Could not add " + location + " to " + pluginJar.getPath());
		} finally {
			if (source != null) {
				source.close();
			}

			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
	}

	public static void addToJar(InputStream ina, OutputStream outa, InputStream fileToAdd, String location) throws Exception {
		if (location != null && location.startsWith("/"))
			location = location.substring(1);

		JarEntry entry = null;

		try {
			// The stream reads a leading META-INF/MANIFEST.MF itself and never returns it as an
			// entry, so the loop does not copy it; it is written back after the other entries.
			JarInputStream in           = new JarInputStream(ina, false);
			JarOutputStream out         = new JarOutputStream(outa);
			byte[] buffer = new byte[2048];

			while ((entry = in.getNextJarEntry()) != null) {
				// location must not be null here, because the check above only guards the slash
				// strip. An existing entry whose name matches ignoring case is dropped, so the new
				// content replaces it.
				if (entry.getName().toLowerCase().equals(location.toLowerCase()))
					continue;

				// The compressed size is left for the writer, which may compress differently
				JarEntry newEntry = new JarEntry(entry);
				newEntry.setCompressedSize(-1);
				out.putNextEntry(newEntry);
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				in.closeEntry();
				out.flush();
				out.closeEntry();
			}

			// A manifest is written separately below
			if (!location.equalsIgnoreCase("meta-inf/manifest.mf")) {
				JarEntry newEntry = new JarEntry(location);
				out.putNextEntry(newEntry);

				int len;
				while ((len = fileToAdd.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.flush();
				out.closeEntry();
			}

			// When location names the manifest, fileToAdd is parsed as the replacement manifest;
			// otherwise the source manifest is kept. A manifest that cannot be read or written fails
			// the add; only a manifest entry already written is passed over.
			try {
				Manifest mf = null;
				if(location.equalsIgnoreCase("meta-inf/manifest.mf"))
					mf = new Manifest(fileToAdd);
				else 
					mf = in.getManifest();
				
				if (mf != null) {
					JarEntry manEntry = new JarEntry("META-INF/MANIFEST.MF");
					out.putNextEntry(manEntry);
					mf.write(out);
					out.flush();
					out.closeEntry();
				}
			} catch (ZipException ex) {}
			
			in.close();
			out.flush();
			out.close();
			fileToAdd.close();
		} catch (Exception e) {
			throw new Exception("Could not add " + location + " to stream at: " + (entry != null ? entry.getName() : null));
		} catch (Error e) {
			throw new Exception("Out of memory try running");
		}
	}

	public static void addToJar(InputStream ina, OutputStream outa, File[] filesToAdd, String location) throws Exception {
		if (location != null && location.startsWith("/"))
			location = location.substring(1);

		try {
			JarInputStream in           = new JarInputStream(ina, true);
			JarOutputStream out         = new JarOutputStream(outa);
			byte[] buffer = new byte[2048];
			JarEntry entry;
			// A manifest that is not the first entry is returned as an entry; it is kept here
			Manifest entryMf = null;
			// The root location adds no separator
			if(location.length() > 0 && location.endsWith("/") == false) location += "/";

			while ((entry = in.getNextJarEntry()) != null) {
				// The manifest is written once at the end, possibly replaced by a supplied file.
				if(entry.getName().equalsIgnoreCase("meta-inf/manifest.mf")) { entryMf = new Manifest(in); continue; }
				
				// Strip the entries the added files replace
				boolean cpy = true;
				for (File t : filesToAdd) {
					// Null and missing files are not added below, so they replace nothing
					if (t != null && t.exists() && entry.getName().equalsIgnoreCase(location + t.getName())) {
						cpy = false;
						break;
					}
				}

				if (!cpy) continue;

				// The compressed size is left for the writer, which may compress differently
				JarEntry newEntry = new JarEntry(entry);
				newEntry.setCompressedSize(-1);
				out.putNextEntry(newEntry);
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				in.closeEntry();
				out.closeEntry();
			}
			
			// Add Files
			entries: for (int i = 0; i < filesToAdd.length; i++) {
				// Null, missing or unopenable files are skipped without error.
				if (filesToAdd[i] == null || filesToAdd[i].exists() == false) continue;

				InputStream fileToAdd;
				try {
					fileToAdd = new FileInputStream(filesToAdd[i]);
				} catch (Exception ex) {
					continue entries;
				}
				// Only the file name is kept, so the directory part of its path is dropped.
				String curFileLoc = location + filesToAdd[i].getName();

				try {
					JarEntry newEntry = new JarEntry(curFileLoc);
					out.putNextEntry(newEntry);
					int len;
					while ((len = fileToAdd.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}

					out.closeEntry();
					fileToAdd.close();
				} catch (Exception ex) {
					fileToAdd.close();
					continue entries;
				}
			}
			
			try {
				Manifest mf = in.getManifest() != null ? in.getManifest() : entryMf;
				FileInputStream fin = null;
				// A file whose path is "meta-inf/manifest.mf" replaces the source manifest. It is
				// also stored above as location plus "MANIFEST.MF". A manifest that cannot be read
				// fails the add; one already stored above under META-INF is kept.
				for(File t : filesToAdd) {
					if(t != null && t.exists() && t.getPath().equalsIgnoreCase("meta-inf/manifest.mf")) {
						fin = new FileInputStream(t);
						mf = new Manifest(fin);
						break;
					}
				}
				
				if (mf != null) {
					JarEntry manEntry = new JarEntry("META-INF/MANIFEST.MF");
					out.putNextEntry(manEntry);
					mf.write(out);
				}
				
				if(fin != null) fin.close();
			} catch (ZipException ex) {}
			
			in.close();
			out.flush();
			out.close();
			
		} catch (Exception e) {
			throw new Exception("Could not add " + location + " to stream");
		} catch (Error e) {
			throw new Exception("Out of memory try running");
		}
	}

}
