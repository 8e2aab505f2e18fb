/*
 * Serves every URL it opens from one InputStream given at construction; connect only sets the
 * connected flag, as there is nothing to reach.
 */
package com.quatelin.net.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Serves a URL's reads from a stream given in advance (URLFactory's "dynamic:" URLs).
 */
public class DynamicURLStreamHandler extends URLStreamHandler
{
	private InputStream in = null;
	
	public DynamicURLStreamHandler(InputStream in)
	{
		this.in = in;
	}
	
	@Override
	protected URLConnection openConnection(URL url) throws IOException
	{
		return new URLConnection(url)
		{
			@Override
			public void connect() throws IOException
			{
				connected = true;
			}
			
			@Override
			public InputStream getInputStream() throws IOException
			{
				// Each connection gets this same stream, so reads share one position.
				return in;
			}
		};
	}
}
