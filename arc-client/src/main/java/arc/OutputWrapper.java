package arc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands a stream to code that may close it: close only flushes, so the stream stays open for its
 * owner.
 */
public class OutputWrapper extends FilterOutputStream
{
  /**
   * Passes the stream in as the target of every write and of the final flush. The wrapper never
   * closes it.
   */
  public OutputWrapper(OutputStream out)
  {
    super(out);
  }

  /**
   * Forwards the whole array in one call. FilterOutputStream's default would write it one byte at
   * a time.
   */
  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
  }

  public void close() throws IOException
  {
    // Only flushes. The wrapped stream stays open, and its owner must still close it.
    flush();
  }
}
