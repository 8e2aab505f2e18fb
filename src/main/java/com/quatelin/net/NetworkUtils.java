package com.quatelin.net;

/**
 * Text forms of hardware and IP addresses.
 */
public class NetworkUtils
{
	/**
	 * @return the bytes as upper-case hex pairs with no separator, e.g. "001A2B3C4D5E"
	 */
	public static String formatRawAddress(byte[] address)
	{
		StringBuilder sb = new StringBuilder();
		
		for (byte b : address)
			sb.append(String.format("%02X", b & 0xFF));
		
		return sb.toString();
	}
	
	/**
	 * @return the bytes as colon-separated upper-case hex pairs, e.g. "00:1A:2B:3C:4D:5E"
	 */
	public static String formatAddress(byte[] address)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < address.length; i++)
		{
			if (i > 0)
				sb.append(':');
			sb.append(String.format("%02X", address[i] & 0xFF));
		}
		
		return sb.toString();
	}
	
	/**
	 * @param ip an IPv4 address with its first octet in the lowest byte, as WifiInfo gives it
	 * @return the dotted form, e.g. 0x0100A8C0 gives "192.168.0.1"
	 */
	public static String formatIpAddress(int ip)
	{
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
