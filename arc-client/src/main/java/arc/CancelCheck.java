package arc;

import java.io.IOException;

/**
 * Follows a transfer: begin and end bracket it, transferred reports each block of bytes, and
 * isCancelled lets the listener stop it.
 */
public interface CancelCheck
{
  /**
   * Returning true asks the transfer to stop.
   */
  public boolean isCancelled();

  public void begin(int pos, long count);

  public void transferred(long count) throws IOException;

  public void end(int pos);
}
