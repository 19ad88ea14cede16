package arc;

import java.io.IOException;
import java.io.InputStream;

/**
 * An output stream that reads a whole input into itself, bypassing the copier's buffers.
 */
public interface SelfReadingStream
{
  /**
   * Returns the number of bytes read.
   */
  public long copyFrom(InputStream in) throws IOException;
}
