package com.quatelin.net;

/**
 * The outcome of a request: its HTTP status and reason (left at -1 and null when the URL is not
 * HTTP) and the URL that answered.
 */
public class BasicNetworkResponse
{
	public int responseCode = -1;
	
	public String responseMessage = null;
	
	public String url = null;
}
