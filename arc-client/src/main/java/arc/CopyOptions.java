package arc;

/**
 * Settings for one copy: whether copies above a size threshold overlap reading and writing, and
 * the bounds of the buffer taken from the pools.
 */
public class CopyOptions
{
  /**
   * When false, every copy takes the single-buffer path whatever the threshold.
   */
  public boolean thresholdEnabled = true;

  /**
   * Copies of a known length above this take the overlapped path; -1 keeps the copier's default.
   */
  public long threshold = -1;

  /**
   * Smallest buffer asked for when the length is unknown.
   */
  public long chunkSize = 512;

  /**
   * Largest buffer taken from the pools.
   */
  public long maxChunk = Long.MAX_VALUE;

  /**
   * -1 marks the copier's default, so an explicit threshold of -1 cannot be told apart from no
   * threshold.
   */
  public boolean thresholdSet()
  {
    return threshold != -1;
  }
}
