/*
 * Detects the running platform once, in a static initializer, from JVM system properties. It
 * records the result in the public static fields. An instance of a subclass is created through
 * reflection only on the Android branch; subclasses supply shutdown, reboot and hardware queries.
 */
package com.quatelin.os;

import java.io.File;

public abstract class OS 
{
	public static enum OSType
	{
		WINDOWS,
		MAC,
		LINUX,
		ANDROID,
		UNKNOWN
	}
	
	/**
	 * Starts as UNKNOWN; any exception in the static block, including an os.name that matches no
	 * branch, sets it back to UNKNOWN.
	 */
	public static OSType name = OSType.UNKNOWN;
	
	private static OS os = null;
	
	public static File programDataPath = null;
	public static File userBasePath = null;
	
	static
	{
		try
		{
			String vmName = System.getProperty("java.vm.name");
			String jrName = System.getProperty("java.runtime.name");
			// If os.name is missing, toLowerCase throws, and the catch block applies the UNKNOWN
			// state.
			String osName = System.getProperty("os.name").toLowerCase();
			
			// Android is tested first, by a Dalvik VM name or an Android runtime name, before
			// os.name is read. Every match is a case-insensitive substring search, so "Mac OS X"
			// matches "mac".
			if((
					vmName != null && vmName.toLowerCase().indexOf("dalvik") != -1 
				) ||
				(
					jrName != null && jrName.toLowerCase().indexOf("android") != -1
				) )
			{
				// The class is loaded by name, so it need not be present on desktop; failing to
				// find or instantiate it sends control to the catch block.
				os = (OS)Class.forName("com.quatelin.mobile.os.MobileOS").newInstance();	
				name = OSType.ANDROID;
				programDataPath = null;
				userBasePath = null;
			}
			else if(osName.indexOf("windows") != -1)
			{
				os = null;	
				name = OSType.WINDOWS;
				programDataPath = null;
				// Windows, Mac and Linux use the user's home directory; programDataPath stays null
				// on every branch.
				userBasePath = new File(System.getProperty("user.home"));
			}
			else if (osName.indexOf("mac") != -1)
			{
				os = null;
				name = OSType.MAC;
				programDataPath = null;
				userBasePath = new File(System.getProperty("user.home"));
			}
			else if(osName.indexOf("linux") != -1)
			{
				os = null;
				name = OSType.LINUX;
				programDataPath = null;
				userBasePath = new File(System.getProperty("user.home"));
			}
			else throw new Exception();
		}
		catch(Exception e){
			
			os = null;
			name = OSType.UNKNOWN;
			programDataPath = null;
			userBasePath = null;
		}
	}
	
	/**
	 * Returns null unless the Android branch succeeded, so callers must check before calling any
	 * of the abstract methods.
	 */
	public static OS getInstance()
	{
		return os;
	}
	
	public abstract boolean shutDown();
	public abstract boolean reboot();
	public abstract SystemHardware getSystemHardware() throws Exception;
}
