package com.quatelin.net;

import com.quatelin.net.url.DynamicURLStreamHandler;
import com.quatelin.utils.JarTools;

import java.io.InputStream;
import java.net.URL;

public class URLFactory
{
	public static URL getURL(String url) throws Exception
	{
		return getURL(url, URLFactory.class);
	}

	public static URL getURL(String url, Class<?> clazz) throws Exception
	{
		URL result = null;

		// "res:/" is tested before "res:" because every "res:/" string also starts with "res:".
		// For "res:/a.txt", the lookup is "a.txt" next to the class; if that is missing, "/a.txt"
		// from the classpath root.
		if (url.startsWith(Type.Resource.toString()))
		{
			try
			{
				result = clazz.getResource(url.substring(Type.Resource.toString().length())).toURI().toURL();
			}
			catch(Exception e)
			{
				result = clazz.getResource(url.substring(Type.Resource2.toString().length())).toURI().toURL();
			}
		}
		else if (url.startsWith(Type.Resource2.toString()))
		{
			result = clazz.getResource(url.substring(Type.Resource2.toString().length())).toURI().toURL();
		}
		else if (url.startsWith(Type.This.toString()))
		{
			result = JarTools.getJarFilePath(clazz).toURI().toURL();
		}
		else
		{
			result = new URL(url);
		}

		return result;
	}

	public static URL getURL(String url, String base) throws Exception
	{
		if (base == null)
		{
			return getURL(url);
		}

		if (url.startsWith(Type.Resource.toString()))
		{
			return new URL(url.replace(Type.Resource.toString(), base + "/"));
		}
		else if (url.startsWith(Type.Resource2.toString()))
		{
			return new URL(url.replace(Type.Resource2.toString(), base));
		}
		else if (url.startsWith(Type.This.toString()))
		{
			return new URL(url.replace(Type.This.toString(), base));
		}
		else
		{
			return new URL(url);
		}
	}

	public static URL generateDynamicURL(String identifier, InputStream in) throws Exception
	{
		// The "dynamic:" URL has its reads served by the handler built from in.
		return new URL(null, "dynamic:" + identifier, new DynamicURLStreamHandler(in));
	}

	public enum Type
	{
		// res:/... -> class resource; with a base, the prefix is replaced by base + "/"
		Resource("res:/"), 
		// res:... -> class resource; with a base, the prefix is replaced by the base
		Resource2("res:"),
		// this: -> the jar file of the class; with a base, the prefix is replaced by the base
		This("this:");

		private String prefix = null;

		private Type(String prefix)
		{
			this.prefix = prefix;
		}

		public String toString()
		{
			return prefix;
		}
	}
}
