/*
 * Collects ParameterEntry objects in a list that is created only on the first addEntry.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

public class EntryCollector
{
  private List entries = null;

  public void addEntry( ParameterEntry entry )
  {
    if ( entries == null )
    {
      entries = new ArrayList();
    }
    entries.add( entry );
  }
}
