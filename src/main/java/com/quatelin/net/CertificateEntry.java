package com.quatelin.net;

/**
 * A certificate source and the alias its certificates take in a key store.
 * @param <T> the source of the certificate data
 */
public class CertificateEntry<T>
{
	public T certificate = null;
	
	public String entryName = null;
	
	public CertificateEntry(String entryName, T certificate)
	{
		this.entryName = entryName;
		this.certificate = certificate;
	}
}
