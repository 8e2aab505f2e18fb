/*
 * Holds a wireless network name with a signal strength and converts it to and from a single string
 * joined by the 0x01 delimiter.
 */
package com.quatelin.net;

public class SSID
{
	public static char STRING_DELIM = (char)0x01;
	
	private String name = null;
	
	private double strength = 0.0;
	
	/**
	 * create a new SSID from a separated pair (<name>0x01<str>)
	 * @param pairOrName
	 */
	public SSID(String pairOrName)
	{
		// With no delimiter the whole string is the name and strength stays 0.0; name, delimiter,
		// "-42.5" sets -42.5, while an unparsable value or a third part leaves 0.0.
		final String[] pair = pairOrName.split(Character.toString(STRING_DELIM));
		this.setName(pair[0]);
		
		try
		{
			if (pair.length == 2)
				this.setStrength(Double.parseDouble(pair[1]));
		}
		catch (Exception e) {}
	}
	
	public SSID(String name, double strength)
	{
		this.setName(name);
		this.setStrength(strength);
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setStrength(double strength)
	{
		this.strength = strength;
	}

	public double getStrength()
	{
		return this.strength;
	}
	
	public String toString()
	{
		return name + STRING_DELIM + strength;
	}
}
