package com.quatelin.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class CryptoTest
{
	/** Hands out at most 100 bytes a read. */
	private static InputStream trickle(byte[] data)
	{
		return new FilterInputStream(new ByteArrayInputStream(data))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 100));
			}
		};
	}

	@Test
	public void streamsArraysAndStringsRoundTrip() throws Exception
	{
		String key = Cryptography.getHash(HashType.MD5, "secret");
		Cryptography cryptography = new Cryptography();
		cryptography.setEncryptionScheme(EncryptionScheme.XTEA);

		// More than one 2048-byte read, and an exact multiple of it (padding comes alone).
		for (int size : new int[] {5000, 4096, 0})
		{
			byte[] data = new byte[size];
			new Random(size).nextBytes(data);
			ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
			cryptography.encrypt(new ByteArrayInputStream(data), encrypted, key);
			assertFalse(Arrays.equals(data, encrypted.toByteArray()));
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			cryptography.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, key);
			decrypted.write('!');
			byte[] expected = Arrays.copyOf(data, size + 1);
			expected[size] = '!';
			assertArrayEquals("size " + size, expected, decrypted.toByteArray());

			// Reads that stop short of the end give the same result
			ByteArrayOutputStream trickled = new ByteArrayOutputStream();
			cryptography.encrypt(trickle(data), trickled, key);
			assertArrayEquals(encrypted.toByteArray(), trickled.toByteArray());
			decrypted.reset();
			cryptography.decrypt(trickle(trickled.toByteArray()), decrypted, key);
			assertArrayEquals(data, decrypted.toByteArray());
		}

		XTEAEncrypter xtea = new XTEAEncrypter(key);
		byte[] bytes = "eight by".getBytes("UTF-8");
		byte[] sealed = xtea.encrypt(bytes.clone());
		assertEquals(16, sealed.length);
		assertArrayEquals(bytes, new XTEAEncrypter(key).decrypt(sealed));

		String text = "Grüße, test file \u20ac\u0000\u00ff";
		String cipher = xtea.encrypt(text);
		assertNotEquals(text, cipher);
		assertEquals(text, new XTEAEncrypter(key).decrypt(cipher));
	}
}
