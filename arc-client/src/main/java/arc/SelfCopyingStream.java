package arc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An input stream that writes its whole content to an output itself, bypassing the copier's
 * buffers.
 */
public interface SelfCopyingStream
{
  /**
   * Returns the number of bytes written.
   */
  public long copyTo(OutputStream out) throws IOException;
}
