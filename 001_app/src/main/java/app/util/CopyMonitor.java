package app.util;

/**
 * Lets a long copy be aborted between chunks of reads.
 */
public interface CopyMonitor
{
  boolean isAborted();

  /**
   * Bytes to read between abort checks.
   */
  long getChunkLimit();
}
