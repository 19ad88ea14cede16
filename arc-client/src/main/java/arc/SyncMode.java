/*
 * Names how far a file write is forced to storage: NONE does nothing, DATA forces content, and
 * META_AND_DATA also forces metadata.
 */
package arc;

import java.io.FileOutputStream;
import java.io.IOException;

public enum SyncMode
{
  NONE, DATA, META_AND_DATA;

  public static SyncMode[] all()
  {
    return values().clone();
  }

  public void sync(FileOutputStream out) throws IOException
  {
    switch (this)
    {
      case DATA:
        out.getChannel().force(false);
        break;
      case META_AND_DATA:
        out.getChannel().force(true);
        break;
      default:
        break;
    }
  }
}
