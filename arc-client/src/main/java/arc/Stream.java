package arc;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that knows its size and how much of it is left; -1 means unknown. Streams that
 * can move to an offset say so through supportsSeek.
 */
public abstract class Stream extends InputStream
{
  /**
   * Bytes left to read, or -1 if unknown.
   */
  public abstract long remaining();

  /**
   * Total bytes in the stream, or -1 if unknown.
   */
  public abstract long size();

  /**
   * Current offset from the start, or -1 if the stream does not track it.
   */
  public long getPosition()
  {
    // Subclasses that track their offset override this.
    return -1;
  }

  public boolean supportsSeek()
  {
    // Goes with seek: the default seek always throws, so callers check this first.
    return false;
  }

  /**
   * Moves to the given offset and returns the offset reached.
   */
  public long seek(long pos) throws IOException
  {
    throw new IOException("Stream does not support seek");
  }

  /**
   * Reads and drops whatever is left, so the stream ends up at its end.
   */
  public void skipToEnd() throws IOException
  {
    // Only -1 ends the loop; a read that returns 0 just loops again.
    byte[] buffer = new byte[8192];
    while (read(buffer, 0, buffer.length) != -1)
    {
    }
  }
}
