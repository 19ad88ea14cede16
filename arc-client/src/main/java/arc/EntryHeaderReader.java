/*
 * Reads 12-byte headers, a long followed by an int, from a stream and holds the last one until it
 * is cleared. hasHeader loads a header only when available reports enough bytes, so it avoids
 * blocking, while readHeaderIfNeeded reads one regardless. A header long of -1 marks the end, and
 * Long.MIN_VALUE in headerLong means none is loaded.
 */
package arc;

import java.io.IOException;
import java.io.InputStream;

public class EntryHeaderReader
{
  private InputStream in;  
  
  private byte[] headerBuffer;
  private long headerLong;
  private int headerInt;
  /**
   * Counts every header read; detachStream leaves it unchanged.
   */
  private long headerCount;

  /**
   * Reads 12-byte headers (a long, then an int) from the stream; none is loaded at first.
   */
  public EntryHeaderReader(InputStream in)
  {
    this.in = in;
    headerBuffer = new byte[12];
    headerLong = Long.MIN_VALUE;
  }

  public boolean hasHeader()
    throws IOException
  {
    if (headerLong != Long.MIN_VALUE)
    {
      return true;
    }
    else
    {
      int availableBytes = in.available();
      if (availableBytes >= headerBuffer.length)
      {
        readHeader();
        return true;
      }
      else
      {
        return false;
      }
    }
  }
  
  private void readHeader()
    throws IOException
  {
    StreamReadUtil.readFully(in, headerBuffer);
    headerLong = ByteUtils.readLong(headerBuffer, 0);
    headerInt = ByteUtils.readInt(headerBuffer, 8);
    ++headerCount;
  }
  
  public void readHeaderIfNeeded()
    throws IOException
  {
    if (headerLong != Long.MIN_VALUE)
    {
      return;
    }
    
    readHeader();
  }
  
  public boolean isEndMarker()
  {
    if (headerLong == -1L)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public long getHeaderLong()
  {
    return headerLong;
  }

  public int getHeaderInt()
  {
    return headerInt;
  }

  public int remainingBytes()
    throws IOException
  {
    if (headerLong == Long.MIN_VALUE)
      return 0;
    else
      return in.available();
  }

  public InputStream detachStream()
  {
    // Clearing the held header makes the next hasHeader or readHeaderIfNeeded read a fresh one
    // from the stream.
    headerLong = Long.MIN_VALUE;
    return in;
  }
  
  public void closeInput()
    throws IOException
  {
    if (in != null)
    {
      in.close();
    }
  }
}
