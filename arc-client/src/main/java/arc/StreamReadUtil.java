/*
 * Reads exactly the requested number of bytes, looping over short reads, and on an early end
 * either throws EOFException or returns false.
 */
package arc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamReadUtil
{
  public static void readFully(
    InputStream in, byte[] buffer)
      throws IOException
  {
    readFully(in, buffer, 0, buffer.length);
  }

  public static void readFully(
    InputStream in, byte[] buffer, int off, int len)
      throws IOException
  {
    readFully(in, buffer, off, len, true);
  }

  public static boolean readFully(
    InputStream in, byte[] buffer, int off, int len,
    boolean eofError)
      throws IOException
  {
    int length = len;
    int totalBytesRead = 0;
    // Each read continues where the last stopped: for len 10, reads of 4 then 6 fill off to off+9,
    // and len 0 returns true without reading.
    while (totalBytesRead < length)
    {
      int bytesRead = in.read(
        buffer,
        off + totalBytesRead,
        length - totalBytesRead);
      if (bytesRead < 0)
      {
        // If eofError is false, the method returns false and the buffer is left partly filled.
        if (eofError)
          throw new EOFException();
        else
          return false;
      }
      totalBytesRead += bytesRead;
    }
    return true;
  }
}
