package arc;

/**
 * Receives the number of bytes moved since the last update.
 */
public interface Progress
{
  /**
   * The count is a delta since the previous call, not a running total.
   */
  public void update(long count);
}
