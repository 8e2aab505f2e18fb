package com.quatelin.net;

import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A response with its body. The body stream is the server's until bufferStream reads it into
 * memory.
 */
public class NetworkResponse extends BasicNetworkResponse
{
	private HttpURLConnection connection = null;
	
	private InputStream stream = null;
	
	/**
	 * Sends the request of the connection and reads its status, so a failed connection throws
	 * here.
	 */
	public NetworkResponse(HttpURLConnection connection) throws IOException
	{
		this.connection = connection;
		this.responseCode = connection.getResponseCode();
		this.responseMessage = connection.getResponseMessage();
		this.url = connection.getURL().toExternalForm();
	}
	
	public NetworkResponse(int status, String reason, InputStream stream)
	{
		this.responseCode = status;
		this.responseMessage = reason;
		this.stream = stream;
	}
	
	/**
	 * The body, an error status's body included. Null when there is none.
	 */
	public InputStream getStream() throws IOException
	{
		if (stream == null && connection != null)
		{
			stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		}
		
		return stream;
	}
	
	/**
	 * Reads the whole body into memory and closes the server's stream.
	 * @return true if the body was read
	 */
	public boolean bufferStream()
	{
		try
		{
			InputStream in = getStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			if (in != null)
			{
				Utils.streamCopy(in, out);
				in.close();
			}
			
			stream = new ByteArrayInputStream(out.toByteArray());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
