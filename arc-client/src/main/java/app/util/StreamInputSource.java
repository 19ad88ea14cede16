package app.util;

import java.io.InputStream;

/**
 * A record whose length is not known: it ends where the given stream ends.
 */
public class StreamInputSource extends SizedInputSource
{
  public StreamInputSource(InputStream in)
  {
    // -1 passes the length as unknown, so the stream's own end ends the record.
    super(in, -1);
  }
}
