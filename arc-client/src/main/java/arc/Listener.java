/*
 * Receives notice as sessions are added and removed.
 */
package arc;

public interface Listener
{
  public void add(Session session);
  public void remove(Session session);
}
