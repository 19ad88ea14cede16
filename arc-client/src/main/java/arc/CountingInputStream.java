/*
 * Passes reads through to a wrapped stream and counts the bytes returned, reporting the total as
 * size while the remainder stays unknown.
 */
package arc;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends Stream
{
  private InputStream in;
  private boolean closeWrapped;
  /**
   * Stays -1 until the first successful read, so size reports -1 before anything is read; reads of
   * 3 then 4 bytes give 7.
   */
  private long count;

  public CountingInputStream(InputStream in)
  {
    this.in = in;
    closeWrapped = true;
    count = -1;
  }

  public int read(byte[] buffer, int offset, int len) throws IOException
  {
    int readAmount = in.read(buffer, offset, len);
    if (readAmount == -1) return -1;

    if (count == -1)
      count = readAmount;
    else
      count += readAmount;
    return readAmount;
  }

  public int read() throws IOException
  {
    int b = in.read();
    if (b == -1) return -1;

    if (count == -1)
      count = 1;
    else
      count++;
    return b;
  }

  public long remaining()
  {
    return -1;
  }

  public long size()
  {
    return count;
  }

  public int available()
    throws IOException
  {
    return in.available();
  }

  public void close()
    throws IOException
  {
    if (closeWrapped)
    {
      in.close();
    }
  }
}
