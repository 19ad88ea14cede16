/*
 * Counts registrations minus unregistrations in a static counter, synchronized on the class so
 * that concurrent calls keep the count exact.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class ObjectTracker
{
  private static int activeCount = 0;

  private static Map registry = new HashMap();

  public synchronized static void register( Object key, Object obj )
  {
    activeCount++;
  }

  public synchronized static void unregister( Object key, Object obj )
  {
    activeCount--;
  }
}
