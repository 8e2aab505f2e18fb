/*
 * Builds key stores and TLS socket factories. createKeyStore turns lists of certificate streams
 * into an in-memory JKS store, and getKeyStore loads an existing store from a stream. The
 * getSocketFactory overloads wrap a key store, and optionally a trust store, into a TLS context.
 * getNaiveSocketFactory builds an SSL-protocol context from the platform's default trust managers
 * and passes no key managers.
 */
package com.quatelin.net;

import com.quatelin.io.VerifiableDataObject;
import com.quatelin.log.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSL
{
	public enum KeyStoreType
	{
		JKS, X509, PKCS12, SHA1RSA;
	}

	private static final KeyStoreType defaultType = KeyStoreType.JKS;

	public static KeyStore createKeyStore(List<CertificateEntry<VerifiableDataObject>> certificates) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(defaultType.toString());
		// Loading with null creates an empty store to fill below.
		ks.load(null, null);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		BufferedInputStream bin = null;

		for (CertificateEntry<VerifiableDataObject> cert : certificates)
		{
			try
			{
				bin = new BufferedInputStream(cert.certificate.getInputStream());
				int count = 0;

				// Several certificates in one stream are read while bytes remain, named entryName,
				// entryName-1, entryName-2, so a three-certificate bundle under "ca" becomes ca,
				// ca-1, ca-2. A repeated name overwrites the earlier entry.
				while (bin.available() > 0)
				{
					Certificate certificate = factory.generateCertificate(bin);
					ks.setCertificateEntry(count > 0 ? cert.entryName + "-" + count : cert.entryName, certificate);
					count++;
				}
			}
			finally
			{
				if (bin != null)
				{
					try
					{
						bin.close();
					}
					catch (Exception e)
					{

					}
				}
			}
		}

		return ks;
	}
	
	public static SSLSocketFactory getSocketFactory(KeyStore keyStore, String keyStorePwd) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// Only key managers are installed; null trust managers make the context use the default
		// trust.
		kmf.init(keyStore, keyStorePwd == null ? null : keyStorePwd.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getSocketFactory();
	}
	
	public static KeyStore getKeyStore(InputStream in, char[] password) throws Exception
	{
		return SSL.getKeyStore(in, KeyStoreType.JKS.toString(), password);
	}
	
	public static KeyStore getKeyStore(InputStream in, String type, char[] password) throws Exception
	{
		KeyStore ks = null;
		
		if (in == null)
		{
			throw new Exception("Null inputstream");
		}
		
		try
		{
			ks = KeyStore.getInstance(type);
			ks.load(in, password);
		}
		catch (Exception e)
		{
			Log.globalLog(e);
			
			throw e;
		}
		finally
		{
			// The caller's stream is closed whether loading succeeds or fails; failures are logged
			// before being rethrown.
			if (in != null)
				in.close();
		}

		 return ks;
	}
	
	public static SSLSocketFactory getSocketFactory(KeyStore keyStore, KeyStore trustStore, String keyStorePwd) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// Unlike the two-argument overload, this one requires a non-null password, since
		// toCharArray is called on it directly.
		kmf.init(keyStore, keyStorePwd.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trustStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}
	
	public static SSLSocketFactory getNaiveSocketFactory() throws Exception
	{
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		final TrustManager[] trustManagers = tmf.getTrustManagers();
		
		// This factory requests the "SSL" protocol name, while the other factories ask for "TLS".
		final SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, new SecureRandom());
		
		return sc.getSocketFactory();
	}
}
