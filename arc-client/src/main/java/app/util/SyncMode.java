/*
 * Chooses how far a file is forced to storage after writing: NONE does nothing, DATA forces the
 * content, and META_AND_DATA also forces the metadata.
 */
package app.util;

import java.io.FileOutputStream;
import java.io.IOException;

public enum SyncMode
{
  NONE,
  DATA,
  META_AND_DATA;

  public static SyncMode[] copyValues()
  {
    return values().clone();
  }

  public void sync( FileOutputStream output ) throws IOException
  {
    switch ( this )
    {
      case DATA:
        output.getChannel().force( false );
        break;
      case META_AND_DATA:
        output.getChannel().force( true );
        break;
    }
  }
}
