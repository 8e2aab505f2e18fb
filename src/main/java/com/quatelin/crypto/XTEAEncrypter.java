package com.quatelin.crypto;

import com.quatelin.utils.ByteUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * &lt;p&gt;
 * XTEA (Extended Tiny Encryption Algorithm or Needham-Wheeler Encryption Algorithm) encrypter.
 * Operates on blocks of two 32-bit numbers, using 32 iterations. A 128-bit key is used.
 *
 */
public class XTEAEncrypter implements Encrypter
{
  public static final class IterationSpec
  {
    int _iterations;
    int _deltaSumInitial;

    IterationSpec(int iterations, int deltaSumInitial)
    {
      _iterations = iterations;
      _deltaSumInitial= deltaSumInitial;
    }
  }

  public static final IterationSpec ITERATIONS8 = new IterationSpec(8, -239350328);
  public static final IterationSpec ITERATIONS16 = new IterationSpec(16, -478700656);
  public static final IterationSpec ITERATIONS32 = new IterationSpec(32, -957401312);
  public static final IterationSpec ITERATIONS64 = new IterationSpec(64, -1914802624);

  private static final int BLOCK_SIZE = 8;
  private static final int DELTA = 0x9e3779b9;

// START OF MEMBERS

  private final IterationSpec _iterationSpec = XTEAEncrypter.ITERATIONS32;
  private int [] _key = null;

// STOP OF MEMBERS

  /**
   * &lt;p&gt;
   * Constructor.
   */
  public XTEAEncrypter()
  {
    super();
  }

  /**
   * &lt;p&gt;
   * Constructor.
   *
   * @param - Encryption key
   * @see #setEncryptionInformation(EncryptionScheme, String) setEncryptionInformation
   */
  public XTEAEncrypter(final String key) throws Exception
  {
    super();

    setEncryptionInformation(null, key);
  }

  /**
   * &lt;p&gt;
   * Sets XTEA encryption information.
   *
   * @param scheme - IGNORED
   * @param key - Encryption key
   * @see #setKey(String) setKey
   */
  public void setEncryptionInformation(final EncryptionScheme scheme, final String key)
    throws Exception
  {
    setKey(key);
  }

  /**
   * &lt;p&gt;
   * Encrypt method.
   *
   * @param in - Unencryped data input stream
   * @param out - Encrypted data output stream
   * @throws Exception - Exception
   */
  public void encrypt(final InputStream in, final OutputStream out)
    throws Exception
  {
    if ( in == null || out == null )
    {
      throw new Exception("Null stream");
    }

    byte    buffer[] = new byte[2048];

    boolean padded = false;

    while ( true )
    {
      int     count = in.read(buffer);
      int     more;

      // A read may stop short of the end: fill the buffer, so that only the last one is padded

      while ( count > 0 && count < 2048 && (more = in.read(buffer, count, 2048 - count)) != -1 )
      {
        count += more;
      }

      if ( count == -1 )
      {
        if ( !padded )
        {
          // Padding only

          out.write(encrypt(new byte[0], true));
        }

        break;
      }
      else if ( count < 2048 )
      {
        // Last encryption
        // And write out

        byte  finalBuffer[] = new byte[count];

        for ( int i = 0; i < count; i++ )
        {
          finalBuffer[i] = buffer[i];
        }

        out.write(encrypt(finalBuffer, true));

        padded = true;
      }
      else
      {
        // Encrypt and write out

        out.write(encrypt(buffer, false));
      }

      Thread.yield();
    }

    out.flush();
  }

  /**
   * &lt;p&gt;
   * Decrypt method,
   *
   * @param in - Encryped data input stream
   * @param out - Decrypted data output stream
   * @throws Exception - Exception
   */
  public void decrypt(final InputStream in, final OutputStream out)
    throws Exception
  {
    if ( in == null || out == null )
    {
      throw new Exception("Null stream");
    }

    byte    buffer[] = new byte[2048];
    byte    lastBuffer[] = null;

    while ( true )
    {
      int     count = in.read(buffer);
      int     more;

      // A read may stop short of the end: fill the buffer, so that it holds whole blocks

      while ( count > 0 && count < 2048 && (more = in.read(buffer, count, 2048 - count)) != -1 )
      {
        count += more;
      }

      if ( count == -1 )
      {
        out.write(decrypt(lastBuffer, true));

        break;
      }
      else
      {
        if ( lastBuffer != null )
        {
          out.write(decrypt(lastBuffer, false));
        }

        lastBuffer = new byte[count];

        for ( int i = 0; i < count; i++ )
        {
          lastBuffer[i] = buffer[i];
        }
      }
    }

    out.flush();
  }

  /**
   * &lt;p&gt;
   * Encrypt a String. The encrypted String is returned, one char (ISO-8859-1) per encrypted byte.
   *
   * @param data - Unencrypted data
   * @return Data in encrypted format
   * @exception Exception Any unhandled exception
   */
  public String encrypt(final String data)
    throws Exception
  {
    return new String(encrypt(data.getBytes("UTF-8")), "ISO-8859-1");
  }

  /**
   * &lt;p&gt;
   * Encrypt a byte[]. The encrypted byte[] is carried in the param.
   *
   * @param buffer - Unencrypted data
   * @return Data in encrypted format
   * @exception Exception Any unhandled exception
   */
  public byte [] encrypt(final byte [] buffer)
    throws Exception
  {
    return encrypt(buffer, true);
  }

  /**
   * &lt;p&gt;
   * Encrypt a byte[]. The encrypted byte[] is carried in the param.
   *
   * @param buffer - Unencrypted data
   * @param pad - Apply padding?
   * @return Data in encrypted format
   * @exception Exception Any unhandled exception
   */
  public byte [] encrypt(final byte [] buffer, final boolean pad)
    throws Exception
  {
    if ( buffer == null )
    {
      throw new Exception("Null byte array");
    }

    final byte [] encrypted;
    final int [] v;

    if ( pad )
    {
      encrypted = ByteUtils.pad(buffer, BLOCK_SIZE);
    }
    else
    {
      encrypted = buffer;
    }

    v = new int[2];

    for ( int i = 0; i < encrypted.length; i += BLOCK_SIZE )
    {
      byte2int(encrypted, i, v);
      encipher(v);
      int2byte(v, i, encrypted);
    }

    return encrypted;
  }

  /**
   * &lt;p&gt;
   * Decrypt a String. The decrypted String is returned.
   *
   * @param data - Encrypted data
   * @return Data in decrypted format
   * @exception Exception Any unhandled exception
   */
  public String decrypt(final String data)
    throws Exception
  {
    return new String(decrypt(data.getBytes("ISO-8859-1")), "UTF-8");
  }

  /**
   * &lt;p&gt;
   * Decrypt a byte[]. The decrypted byte[] is carried in the param.
   *
   * @param buffer - Encrypted data
   * @return Data in decrypted format
   * @exception Exception Any unhandled exception
   */
  public byte [] decrypt(final byte [] buffer)
    throws Exception
  {
    return decrypt(buffer, true);
  }

  /**
   * &lt;p&gt;
   * Decrypt a byte[]. The decrypted byte[] is carried in the param.
   *
   * @param buffer - Encrypted data
   * @param depad - Remove padding?
   * @return Data in decrypted format
   * @exception Exception Any unhandled exception
   */
  public byte [] decrypt(final byte [] buffer, final boolean depad)
    throws Exception
  {
    if ( buffer == null )
    {
      throw new Exception("Null byte array");
    }
    else if ( _key == null )
    {
      throw new Exception("No encryption key set");
    }

    final int [] v;

    v = new int[2];

    for ( int i = 0; i < buffer.length; i += BLOCK_SIZE )
    {
      byte2int(buffer, i, v);
      decipher(v);
      int2byte(v, i, buffer);
    }

    return depad ? ByteUtils.depad(buffer) : buffer;
  }

  /** 
   * &lt;p&gt;
   * Set the encryption key.
   *
   * @param key - The encryption key
   * @exception Any non-Encrypter encryption process related exception 
   */
  public void setKey(final String key) throws Exception
  {
    if ( key == null )
    {
      throw new Exception("Null key");
    }

    final byte []  bkey = Cryptography.getRawHash(HashType.MD5, key.getBytes());
    final int []  ikey = new int[bkey.length/4];

    for ( int i = 0; i < ikey.length; i++ )
    {
      ikey[i] = ByteUtils.byte2int(bkey, i*4);
    }

    _key = ikey;
  }

  // ***** Private methods *****

  /**
   * &lt;p&gt;
   * Internal method.
   */
  private void byte2int(final byte [] bytes, final int offset, final int [] res)
  {
    res[0] = ((bytes[offset] & 0x00000000ff) << 24) | ((bytes[offset+1] & 0x00000000ff) << 16) | ((bytes[offset+2] & 0x00000000ff) << 8) | (bytes[offset+3] & 0x00000000ff);
    res[1] = ((bytes[offset+4] & 0x00000000ff) << 24) | ((bytes[offset+5] & 0x00000000ff) << 16) | ((bytes[offset+6] & 0x00000000ff) << 8) | (bytes[offset+7] & 0x00000000ff);
  }

  /**
   * &lt;p&gt;
   * Internal method.
   */
  private void int2byte(final int [] i, final int offset, final byte [] res)
  {
    res[offset] = (byte) ((i[0] & 0xff000000) >>> 24);
    res[offset+1] = (byte) ((i[0] & 0x00ff0000) >>> 16);
    res[offset+2] = (byte) ((i[0] & 0x0000ff00) >>> 8);
    res[offset+3] = (byte) (i[0] & 0x000000ff);
    res[offset+4] = (byte) ((i[1] & 0xff000000) >>> 24);
    res[offset+5] = (byte) ((i[1] & 0x00ff0000) >>> 16);
    res[offset+6] = (byte) ((i[1] & 0x0000ff00) >>> 8);
    res[offset+7] = (byte) (i[1] & 0x000000ff);
  }

  /**
   * &lt;p&gt;
   * Encipher method.
   */
  private void encipher(final int [] block)
  {
    for ( int delta_sum=0, n = _iterationSpec._iterations; n-- > 0; )
    {
      block[0] += (block[1] << 4 ^ block[1] >> 5) + block[1] ^ _key[delta_sum & 3] + delta_sum;
      delta_sum += DELTA;
      block[1] += (block[0] << 4 ^ block[0] >> 5) + block[0] ^ _key[delta_sum >> 11 & 3] + delta_sum;
    }
  }

  /**
   * &lt;p&gt;
   * Decipher method.
   */
  private void decipher(final int [] e_block)
  {
    for ( int delta_sum=_iterationSpec._deltaSumInitial, n=_iterationSpec._iterations; n-- > 0; )
    {
      e_block[1] -= (e_block[0] << 4 ^ e_block[0] >> 5) + e_block[0] ^ _key[delta_sum >> 11 & 3] + delta_sum;
      delta_sum -= DELTA;
      e_block[0] -= (e_block[1] << 4 ^ e_block[1] >> 5) + e_block[1] ^ _key[delta_sum & 3] + delta_sum;
    }
  }
}
