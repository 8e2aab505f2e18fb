/*
 * Opens a URL's path as a resource of the class loader given at construction; connect does
 * nothing, as the lookup waits for getInputStream.
 */
package com.quatelin.net.url;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens res:name URLs as resources of the given class loader.
 */
public class ResURLStreamHandler extends URLStreamHandler
{
	private ClassLoader loader;

	public ResURLStreamHandler(ClassLoader loader)
	{
		this.loader = loader;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException
	{
		return new URLConnection(url)
		{
			@Override
			public void connect()
			{
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				// A missing resource comes back null; it becomes a FileNotFoundException naming
				// the URL, so callers see the usual not-found error.
				InputStream in = loader.getResourceAsStream(url.getPath());

				if(in == null) throw new FileNotFoundException(url.toString());

				return in;
			}
		};
	}
}
