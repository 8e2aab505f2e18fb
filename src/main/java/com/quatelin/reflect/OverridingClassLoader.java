/*
 * Extends URLClassLoader so that a class is defined by this loader first when its .class entry is
 * found in one of the archives added to it. Any other class goes to the normal parent-first
 * lookup. Each added URL is read once as a zip, and every entry name in it is mapped to that URL.
 * A later archive replaces an earlier mapping unless the name is locked. Resources are served by
 * reopening the mapped archive and copying the single entry into memory.
 */
package com.quatelin.reflect;

import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OverridingClassLoader extends URLClassLoader
{
	/**
	 * Maps an entry name such as "com/x/A.class" to the archive URL that registered it most
	 * recently.
	 */
	private HashMap<String, URL> entries = new HashMap<String, URL>();
	/**
	 * Names whose mapping addURL may no longer replace. Vector allows duplicates, and remove takes
	 * out one occurrence per call.
	 */
	private Vector<String> classLocks = new Vector<String>();
	
	public OverridingClassLoader(URL[] urls, boolean lock)
	{
		// Starts with an empty search path so each URL goes through the overriding addURL below
		// and has its entries registered.
		super(new URL[]{});
		
		int len = urls.length;
	
		for(int i=0; i<len; i++) addURL(urls[i],lock);
	}
	
	public OverridingClassLoader(URL[] urls)
	{
		this(urls, false);
	}
	
	public void addURL(URL url)
	{
		addURL(url,false);
	}
	
	public void addURL(URL url, boolean lock)
	{
		super.addURL(url);
		
		try
		{
			// If the URL cannot be read as a zip, the exception is swallowed. The URL stays on the
			// inherited search path but contributes no overriding entries.
			Vector<String> zipEntryList = OverridingClassLoader.getEntryList(url);
			
			for(String clazz : zipEntryList)
			{
				if(!classLocks.contains(clazz))
				{
					entries.put(clazz, url);
				
					// Names are locked as they are registered. Example: addURL(a.jar, true) then
					// addURL(b.jar), both holding X.class, leaves X.class mapped to a.jar.
					if(lock) classLocks.add(clazz);
				}
			}
		}
		catch(Exception e)
		{}
	}
	
	public Class<?> loadClass(String className) throws ClassNotFoundException
	{
		String clsFile = className.replace('.','/') + ".class";
		Class<?> cls = null;
		
		try
		{
			if(this.entries.containsKey(clsFile))
			{
				// Returns a class this loader already defined, because calling defineClass a
				// second time for the same name throws LinkageError.
				if(this.findLoadedClass(className)!=null) return this.findLoadedClass(className); 
				// The bytes come from this loader's own getResourceAsStream, which reads the
				// mapped archive before consulting any parent.
				InputStream in = getResourceAsStream(clsFile);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Utils.streamCopy(in, out);
				byte classBytes[] = out.toByteArray();
				cls = defineClass(className, classBytes, 0, classBytes.length);				
			}
			else throw new Exception();
		}
		catch(Exception e)
		{
			// Unmapped names, and any failure while reading or defining, fall back to
			// URLClassLoader's parent-first loading.
			cls = super.loadClass(className);
		}
		
		return cls;
	}
	
	public InputStream getResourceAsStream(String name)
	{
		InputStream in = null;
		String with = null, without = null;
		
		try
		{
			if(!name.startsWith("/")) with = name; 
			
			// Drops the first character to handle a leading slash: "/a/B.class" gives "a/B.class".
			without = name.substring(1,name.length());
			
			// A name starting with "/" leaves with as null, so only the slashless form can match.
			// A name found in neither form goes to the superclass lookup.
			if(this.entries.containsKey(with)) return getStream(with);
			else if(this.entries.containsKey(without)) return getStream(without);
			else throw new Exception();
		}
		catch(Exception e)
		{
			in = super.getResourceAsStream(name);
		}
		
		return in;
	}

	public void lockClass(String name)
	{
		// Only names that are already registered can be locked.
		if(this.entries.containsKey(name))this.classLocks.add(name);
	}
	
	public void unlockClass(String name)
	{
		this.classLocks.remove(name);
	}
	
	public void lockClasses(URL url)
	{
		try
		{
			// Re-reads the archive to list its names, then locks each one that is registered,
			// whichever URL currently owns it.
			Vector<String> zipEntryList = getEntryList(url);
			
			for(String clazz : zipEntryList)
				if(this.entries.containsKey(clazz))this.classLocks.add(clazz);
		}
		catch(Exception e)
		{	
		}
	}
	
	public void unlockClasses(URL url)
	{
		try
		{
			Vector<String> zipEntryList = getEntryList(url);
			
			for(String clazz : zipEntryList)this.classLocks.remove(clazz);
		}
		catch(Exception e)
		{	
		}
	}
	
	private InputStream getStream(String name) throws Exception
	{
		InputStream in = null;
		
		try
		{		
			if(!this.entries.containsKey(name)) throw new Exception(name + " not found");
			
			in = entries.get(name).openStream();
			// Reopens the mapped archive and scans it from the start. The finally block closes the
			// stream only after unzipSingleEntry has copied the entry into memory.
			return unzipSingleEntry(in, name);
		}
		finally
		{
			if( in != null)in.close();
		}
	}
	
    /**
     * Lists every entry name in archive order, directories included. Throws if the URL cannot be
     * opened or read.
     */
    public static Vector<String> getEntryList(URL url) throws Exception
    {
    	InputStream in = null;
    	ZipInputStream zis = null;
    	
    	try
    	{
    		Vector<String> entries = new Vector<String>();
    		in = url.openStream();
    		zis = new ZipInputStream(in);
	    	 
	        ZipEntry entry;
	        
	        while ((entry = zis.getNextEntry()) != null) 
	        {
	           entries.add(entry.getName());
	        }
	        
	        return entries;
    	}
    	finally
    	{
    		if( in != null)in.close();
    		if( zis != null)zis.close();
    	}
    }
    
	/**
	 * Advances through inStream to the first entry named exactly entryName and buffers its bytes.
	 * Throws if no entry has that name.
	 */
	public static InputStream unzipSingleEntry(InputStream inStream, String entryName) throws Exception 
	{
		ZipInputStream zis = new ZipInputStream(inStream);
		
		ZipEntry entry;
		boolean found = false;
	     
        while ((entry = zis.getNextEntry()) != null) 
        {
           if(entry.getName().equals(entryName)){ found = true; break;}
        }
        
        if(!found) throw new Exception(entryName + " not found.");
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.streamCopy(zis, out);
        return new ByteArrayInputStream(out.toByteArray());
	}
}
