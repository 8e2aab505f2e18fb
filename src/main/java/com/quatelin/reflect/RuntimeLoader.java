package com.quatelin.reflect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds URLs to the system class loader at run time.
 */
public class RuntimeLoader
{
	/**
	 * Works only where the system class loader is a URLClassLoader; elsewhere, and on any
	 * failure, nothing is added and nothing is thrown.
	 */
	public static void addURL(URL url)
	{
		try
		{
			// addURL is protected, so it is reached through reflection with setAccessible.
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			method.invoke((URLClassLoader) ClassLoader.getSystemClassLoader(), url);
		}
		catch(Throwable t)
		{
		}
	}
}
