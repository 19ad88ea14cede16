/*
 * Compares and orders items by their name string, using equals for sameness and String.compareTo
 * for ordering.
 */
package app.util;

public class NamedItem implements Comparable
{
  private String name;

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  public boolean isSameName( NamedItem other )
  {
    return getName().equals( other.getName() );
  }

  public int compareName( NamedItem other )
  {
    return getName().compareTo( other.getName() );
  }

  @Override
  public int compareTo( Object other )
  {
    return compareName( (NamedItem) other );
  }
}
