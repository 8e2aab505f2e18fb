package com.quatelin.io;

import java.io.InputStream;

/**
 * A source of data that can be opened for reading, such as a certificate file.
 */
public interface VerifiableDataObject
{
	InputStream getInputStream() throws Exception;
}
