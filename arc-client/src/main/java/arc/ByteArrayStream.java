/*
 * Serves the bytes of a string, encoded once with the given charset, as a Stream read from the
 * start with a moving position.
 */
package arc;

import java.io.UnsupportedEncodingException;

public class ByteArrayStream extends Stream
{
  private byte[] data;
  private int position;

  public ByteArrayStream(String str, String charset)
    throws UnsupportedEncodingException
  {
    data = str.getBytes(charset);
    position = 0;
  }

  public int read(byte buffer[], int off, int len)
  {
    int avail = data.length - position;

    int requestLen = len;
    // With 5 bytes, position 3 and len 4, only 2 are copied; -1 comes back only when a positive
    // request finds nothing left.
    if (requestLen > avail)
    {
      if (avail == 0) return -1;
      requestLen = avail;
    }

    System.arraycopy(data, position, buffer, off, requestLen);

    position += requestLen;
    return requestLen;
  }

  public int read()
  {
    if (position == data.length) return -1;
    return data[position++] & 0xFF;
  }

  public long remaining()
  {
    return data.length - position;
  }

  public long size()
  {
    return data.length;
  }
}
