/*
 * Records a list of file paths as a properties entry inside a jar, and at startup appends each
 * recorded path to the system class loader's search path. share joins the paths, each ending in
 * ";", into a "resource" property. It writes them to data/resource.shared inside the given jar,
 * rewriting the jar through a temporary file. load reads the same resource from this class's
 * classpath and adds each path by calling URLClassLoader.addURL reflectively. This relies on the
 * system class loader being a URLClassLoader, since it is cast to one.
 */
package com.quatelin.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

public class SharedResource
{
	/**
	 * Ends each path: a.jar and b.jar give "a.jar;b.jar;", and split drops the trailing empty
	 * string.
	 */
	private static final String RESOURCE_DELIM = ";";
	private static final String KEY = "resource";
	
	private static final String RESOURCE = "/data/resource.shared"; 
	
	public static void load() throws Exception
	{
		Properties resources = new Properties();
		// If the resource or its "resource" key is missing, load fails with an exception before
		// any path is added.
		InputStream in = SharedResource.class.getResourceAsStream(RESOURCE);
		resources.load(in);
		in.close();
		
		for(String res : resources.getProperty(KEY).split(RESOURCE_DELIM))
		{
			// Each path is added on its own, and a failure for one is ignored so the rest still
			// load.
			try
			{
				loadResource(res);
			}
			catch(Exception e){}
		}
	}
	
	public static void share(File file, File[] resources) throws Exception
	{
		String value = "";
		
		// Paths are stored as given; relative ones are resolved against the working directory when
		// they are loaded.
		for(File f : resources) value += f.getPath() + RESOURCE_DELIM; 
		
		Properties props = new Properties();
		props.setProperty(KEY, value);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		
		// The stream overload strips the leading slash, so the jar entry is
		// "data/resource.shared".
		addToJar(file, new ByteArrayInputStream(out.toByteArray()), RESOURCE);
	}
	
	private static void loadResource(String res) throws IOException
	{
		// Converts the path to a file: URL.
		URL resourceUrl = new File(res).toURI().toURL();
		Class[] parameters = new Class[]{URL.class};
        URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        Class<URLClassLoader> urlClassLoader = URLClassLoader.class;
        
        try
        {
            // addURL is protected, so it is reached reflectively and made accessible. Any failure
            // is reported as IOException.
            Method method = urlClassLoader.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader,new Object[] {resourceUrl});
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
	}
	
    public static void addToJar(File jarFile, InputStream fileToAdd, String location) throws Exception
    {
    	FileInputStream in = null;
    	FileOutputStream out = null;
    	
    	try
    	{
    		try
    		{
    			// The copy sits beside the jar with "tmp" appended to its name, so app.jar gives
    			// app.jartmp.
    			File tmpFile = new File(jarFile.getPath() + "tmp");
    			in = new FileInputStream(jarFile);
    			out = new FileOutputStream(tmpFile);
    			
    			addToJar(in,out,fileToAdd,location);
    			in.close();
    			out.flush();
    			out.close();
    	    	
    			// The original is deleted only after the copy is fully written and closed, and the
    			// copy is then renamed into its place.
    			if(!jarFile.delete()) throw new Exception();
	        	tmpFile.renameTo(jarFile);
    		}
    		catch(Throwable e)
    		{
    			// Every failure, deletion included, is reported with this message and no cause.
    			throw new Exception("Could not add " + location + " to " + jarFile.getPath());
    		}
    	}
    	finally
    	{
    		// Closes the streams when an exception cut the normal path short; on the normal path
    		// they are already closed.
    		if(in != null)  in.close(); 
    		if(out != null)
    		{
    			out.flush();
    			out.close();
    		}
    	}
    }     
    
    public static void addToJar(InputStream ina, OutputStream outa, InputStream fileToAdd, String location) throws Exception
    {
    	// Jar entry names have no leading slash, so "/data/x" becomes "data/x".
    	if(location != null && location.startsWith("/")) location = location.substring(1);
    	
    	JarEntry entry = null;
    	
    	try
    	{
    		JarInputStream in = new JarInputStream(ina, false);
	    	JarOutputStream out = new JarOutputStream(outa);		
	    	byte[] buffer = new byte[2048];
	    	int len;
	    	
	    	while((entry = in.getNextJarEntry()) != null) 
	    	{
	    		// An existing entry with the same name, compared case-insensitively, is left out
	    		// so the new content replaces it.
	    		if(!entry.getName().toLowerCase().equals(location.toLowerCase()))
	    		{
	    			// The compressed size is left for the writer, which may compress differently
	    			JarEntry copy = new JarEntry(entry);
	    			copy.setCompressedSize(-1);
	    			out.putNextEntry(copy);
		    		
		    	    while((len = in.read(buffer)) != -1) out.write(buffer,0,len);
		    	
		    	    in.closeEntry();
		    	    out.flush();
		    	    out.closeEntry();	
	    		}
	    	}
	    	
	    	// A manifest target is not written as an ordinary entry; the manifest step below
	    	// handles it.
	    	if(!location.equalsIgnoreCase("meta-inf/manifest.mf") )
	    	{	
		    	JarEntry newEntry = new JarEntry(location);
				out.putNextEntry(newEntry);
					
		    	while((len = fileToAdd.read(buffer)) != -1) out.write(buffer,0,len);
		       	out.flush();
		    	out.closeEntry();
	    	}
	    	
	    	// JarInputStream consumes the manifest instead of returning it as an entry, so it is
	    	// written back explicitly. A manifest that cannot be read or written fails the add;
	    	// only a manifest entry already written is passed over.
	    	try
	    	{
	    		Manifest mf = null;
		    	
		    	// For a manifest target, fileToAdd itself is parsed and replaces the source jar's
		    	// manifest.
		    	if(location.equalsIgnoreCase("meta-inf/manifest.mf")) mf = new Manifest(fileToAdd);	
		    	else mf = in.getManifest();
		    		
		    	if(mf != null)
	        	{
		    		JarEntry manEntry = new JarEntry("META-INF/MANIFEST.MF");
			    	out.putNextEntry(manEntry);
		    	
			        mf.write(out);
			    	out.flush();
			    	out.closeEntry();
	        	}
	    	}
	    	catch(ZipException e){}
	    	
	    	in.close();
	    	out.flush();
	    	out.close();
	    	fileToAdd.close();
    	}
    	catch(Exception e)
    	{
    		// Names the entry being copied when the failure happened; it is null if the failure
    		// came before the first entry or after the copy loop.
    		throw new Exception("Could not add " + location + " to stream at: " + (entry != null ? entry.getName() : null));
    	}
    	catch(Error e)
    	{
    		// Any Error, not only running out of memory, is turned into a checked Exception with a
    		// fixed message.
    		throw new Exception("Out of memory try running");
    	}
    }
}
