/*
 * Exposes at most limit bytes of a wrapped stream and tracks how many have been read in position.
 * A limit of -1 means the size is unknown, so the wrapped stream's own end decides. Reads are
 * clamped to the bytes left, and an end reached before the limit is an error. Seeking works only
 * when the wrapped stream is itself a Stream, mapping positions through its current offset.
 * Closing releases the wrapped stream once, after which bulk reads report end.
 */
package arc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends Stream
{
  private InputStream in;
  private long limit;
  /**
   * Bytes consumed so far, counted from where this view began in the wrapped stream.
   */
  private long position;
  private boolean closeIn;

  public BoundedInputStream(InputStream in, long limit)
  {
    this.in = in;
    this.limit = limit;
    position = 0;
    closeIn = true;
  }

  public long getPosition()
  {
    return position;
  }

  public boolean supportsSeek()
  {
    return (in instanceof Stream ? ((Stream)in).supportsSeek() : false);
  }

  public long seek(long pos) throws IOException
  {
    if (pos == position)
    {
      return position;
    }
    else if (in instanceof Stream)
    {
      Stream instream = (Stream)in;
      long instreamOffset = instream.getPosition();
      if (instreamOffset < 0)
        throw new IOException("Invalid stream position: " + instreamOffset);
      // The wrapped offset where this view starts: with the wrapped stream at 150 and 50 bytes
      // read this gives 100, so seek(20) asks the wrapped stream for 120.
      long instreamStart = instreamOffset - position;

      // Valid targets are 0 to the limit; with an unknown size (-1) the wrapped stream decides.
      if (limit != -1 && pos > limit)
      {
        throw new IOException("Attempt to seek past end of stream (size="
          + limit + "): " + pos);
      }
      
      long newInstreamPosition = instream.seek(instreamStart + pos);
      // The wrapped stream may land somewhere other than where it was asked, so the view position
      // is rebuilt from where it actually went.
      position = newInstreamPosition - instreamStart;
    }
    
    return position;
  }

  public int read(byte buffer[], int off, int len) throws IOException
  {
    if (in == null) return -1;
    if (position == limit) return -1;

    // Example: limit 100, position 90 and len 32 is cut to 10, so the read cannot run past the
    // bound.
    if (limit != -1 && position + len > limit)
    {
      len = (int)(limit - position);
    }

    int count = in.read(buffer, off, len);
    if (count == -1)
    {
      // The underlying stream can legitimately return this when the size
      // of the stream is unknown. When it does, simply pass it through.
      if (limit == -1) return -1;
      
      throw new EOFException("End of stream found (EOF). " +
        "Attempting to read " + len + " byte(s). " +
        "Read " + position + " byte(s) so far. " +
        "Expected to read a total of " + limit + " byte(s)");
    }
    else if (count < -1)
    {
      throw new IOException("Underlying stream indicated it has read " +
        "less than -1 bytes: " + count);
    }
    else
    {
      position += count;
      return count;
    }
  }

  public int read() throws IOException
  {
    if (position == limit) return -1;

    // Unlike the bulk read, an early end here is returned as -1, not thrown.
    int next = in.read();
    if (next >= 0)
    {
      position++;
    }
    return next;
  }

  public long remaining()
  {
    if (in == null) return 0;
    // -1 reports an unknown remainder, matching a limit of -1.
    if (limit == -1) return -1;
    return limit - position;
  }

  public long size()
  {
    if (in == null) return 0;
    return limit;
  }

  public void skipToEnd() throws IOException
  {
    if (remaining() > 0)
    {
      in.skip(remaining());
      position = limit;
    }
  }

  public void close() throws IOException
  {
    if (closeIn)
    {
      in.close();
      in = null;
      closeIn = false;
    }
  }
}
