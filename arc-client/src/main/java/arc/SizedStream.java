package arc;

/**
 * An input stream of unknown length that tells the copier what buffer size suits it.
 */
public interface SizedStream
{
  /**
   * Used as the buffer request size for an unknown-length copy, even when it is below the chunk
   * size.
   */
  public long size();
}
