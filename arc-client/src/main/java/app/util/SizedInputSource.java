package app.util;

import arc.BoundedInputStream;
import arc.StreamCopier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One record's bytes within a shared stream: reads stop at the record's length (-1 when it is not
 * known), and closing reads past the rest of the record but leaves the shared stream open.
 */
public class SizedInputSource extends BoundedInputStream
{
  public SizedInputSource(InputStream in, long length)
  {
    super(in, length);
  }

  /**
   * Reads the rest rather than skipping it, since a shared stream may skip fewer bytes than asked.
   */
  public void skipToEnd() throws IOException
  {
    StreamCopier.copy(this, OutputStream.nullOutputStream());
  }

  public void close() throws IOException
  {
    // Closing drains the record but does not close the wrapped stream. The shared stream is then
    // left at the start of the next record.
    skipToEnd();
  }
}
