/*
 * Reads exactly the requested number of bytes by calling read in a loop until the range is filled.
 * readFully throws EOFException if the input ends first; tryReadFully can instead return false,
 * leaving the bytes read so far in the buffer.
 */
package app.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader
{
  public static void readFully( InputStream input, byte[] buffer ) throws IOException
  {
    readFully( input, buffer, 0, buffer.length );
  }

  public static void readFully( InputStream input, byte[] buffer, int offset, int length ) throws IOException
  {
    tryReadFully( input, buffer, offset, length, true );
  }

  public static boolean tryReadFully( InputStream input, byte[] buffer, int offset, int length, boolean throwOnEof ) throws IOException
  {
    int totalRead = 0;

    while ( totalRead < length )
    {
      int bytesRead = input.read( buffer, offset + totalRead, length - totalRead );
      // Only -1 counts as the end; a read of 0 simply loops again.
      if ( bytesRead < 0 )
      {
        if ( throwOnEof )
        {
          throw new EOFException();
        }
        return false;
      }
      totalRead += bytesRead;
    }
    return true;
  }
}
