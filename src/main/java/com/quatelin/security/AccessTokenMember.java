package com.quatelin.security;

/**
 * One allowed caller: the code location (file system path of its class's code source), class,
 * method and line numbers it must match. A null field matches anything.
 */
public class AccessTokenMember
{
	private String fileName;
	private String className;
	private String methodName;
	private int[] lineNumbers;

	public AccessTokenMember(String fileName, String className, String methodName, int[] lineNumbers)
	{
		this.fileName = fileName;
		this.className = className;
		this.methodName = methodName;
		this.lineNumbers = lineNumbers;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getClassName()
	{
		return className;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public int[] getLineNumbers()
	{
		return lineNumbers;
	}
}
