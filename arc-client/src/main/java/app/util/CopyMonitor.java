package app.util;

import arc.CopyProgress;

/**
 * Lets a long copy be aborted between chunks of reads.
 */
public interface CopyMonitor extends CopyProgress
{
  /**
   * The copy progress's check interval is the chunk limit.
   */
  default long getCheckInterval()
  {
    return getChunkLimit();
  }

  boolean isAborted();

  /**
   * Bytes to read between abort checks.
   */
  long getChunkLimit();
}
