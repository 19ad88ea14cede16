/*
 * Tells a copy how many bytes to move between checks, and whether to stop.
 */
package arc;

public interface CopyProgress
{
  public long getCheckInterval();
  public boolean isAborted();
}
