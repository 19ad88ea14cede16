/*
 * Holds one named parameter: its EntryType, a value that starts as the constructor's default, and
 * whether it is required.
 */
package app.util;

public class ParameterEntry
{
  private String key;
  private EntryType type;
  private String value;
  private boolean required;

  public ParameterEntry( String name, EntryType entryType, String defaultValue, boolean required )
  {
    this.key = name;
    this.type = entryType;
    this.value = defaultValue;
    this.required = required;
  }
}
