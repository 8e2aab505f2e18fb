/*
 * Loads classes and resources from zip archives held in memory as byte arrays. The archives are
 * searched in the order they were added. Class lookup goes to these archives before anything else
 * and caches each defined class. The system class loader is tried only when the archives lack the
 * class or defining it fails. getResource returns a "res:" URL whose handler refers back to this
 * loader, and registers that URL with RuntimeLoader.
 */
package com.quatelin.reflect;

import com.quatelin.net.url.ResURLStreamHandler;
import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipClassLoader extends ClassLoader
{
	/**
	 * Each element is the complete bytes of one zip archive; buffers are not validated when they
	 * are added.
	 */
	private Vector<byte[]> byteSource = new Vector<byte[]>();
	private Hashtable<String,Class<?>> clazzBuffer = new Hashtable<String,Class<?>>();
	
	public ZipClassLoader()
	{
		super(ZipClassLoader.class.getClassLoader());
	}
	
	public ZipClassLoader(InputStream in) throws Exception
	{
		super(ZipClassLoader.class.getClassLoader());
		this.add(in);
	}
	
	public ZipClassLoader(byte[] data)
	{
		super(ZipClassLoader.class.getClassLoader());
		this.add(data);
	}
	
	public void add(InputStream in) throws Exception
	{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole stream is copied into memory and closed before the bytes are stored.
			Utils.streamCopy(in,out);
			in.close();
			
			this.add(out.toByteArray());
	}
	
	public void add(byte[] data)
	{
		this.byteSource.add(data);
	}
	
	public void add(URL url) throws Exception
	{
		InputStream in = null;
		
		try
		{
			in = url.openStream();
			this.add(in);
		}
		finally
		{
			if(in != null)in.close();
		}
	}
	
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		// Overrides the parent-first default, so every name, java.* included, is looked for in the
		// archives first.
		return findClass(name);
	}
	
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		Class<?> c = null;
		
		try
		{
			String modname = name.replace('.','/') + ".class";
			
			// Keyed by entry path ("a.b.C" gives "a/b/C.class"). Reusing the cached class avoids a
			// second defineClass, which would throw LinkageError.
			if(this.clazzBuffer.containsKey(modname)) c = this.clazzBuffer.get(modname);
			else
			{
				byte classData[] = findEntry(modname);
				c = defineClass(name, classData, 0, classData.length);
				this.clazzBuffer.put(modname, c);
			}
		}
		catch(Throwable e)
		{
			try
			{
				c = findSystemClass(name);
			}
			catch(Exception exc)
			{
				throw new ClassNotFoundException(name,e);
			}
		}
		 
		return c;
	}
	
	public URL getResource(String name)
	{
		URL url = null;
		
		try
		{
			// The URL holds only the name after "res:"; opening it is left to ResURLStreamHandler,
			// which is handed this loader.
			url = new URL(null, "res:" + name, new ResURLStreamHandler(this));
			RuntimeLoader.addURL(url);
		}
		catch(Exception e)
		{
			// null if the URL cannot be built or registered.
			url = null;
		}
		
		return url;
	}
	
	public InputStream getResourceAsStream(String name)
	{
		ByteArrayInputStream in = null;
		
		try
        {
			// Archive entry names have no leading slash, so one is stripped.
			String s = (name.startsWith("/")) ? name.substring(1) : name;
			in = new ByteArrayInputStream(findEntry(s));
        }
        catch(Exception e)
        {	
        }
		
		// Stays null when no archive holds the entry.
		return in;
	}
	
	private byte[] findEntry(String name) throws Exception
	{
		Iterator<byte[]> iterator = this.byteSource.iterator();
		
		while(iterator.hasNext())
		{
			byte[] zipBuffer = iterator.next();
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipBuffer));
			ZipEntry entry = null;
			
            // Walks entries until the exact name matches. Earlier buffers in byteSource win over
            // later ones that hold the same name.
            do { entry = in.getNextEntry(); } while(entry != null && !entry.getName().equals(name));
            
            if(entry != null)
            {
            	ByteArrayOutputStream out = new ByteArrayOutputStream();	    
        	    Utils.streamCopy(in,out);
        	    in.close();
        	    return out.toByteArray();
            }
		}
		
		// Reached when no buffer contains the name; findClass falls back to the system loader and
		// getResourceAsStream returns null.
		throw new Exception();
	}
}
