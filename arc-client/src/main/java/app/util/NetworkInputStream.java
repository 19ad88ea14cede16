package app.util;

import arc.network.ExIO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Buffers a connection's input. A failure to read, other than a timeout, becomes ExIO: the
 * connection can no longer be used.
 */
public class NetworkInputStream extends BufferedInputStream
{
  public NetworkInputStream(InputStream in)
  {
    // A 64 KiB buffer (65536 bytes) sits between callers and the socket.
    super(in, 64 * 1024);
  }

  public int read() throws IOException
  {
    try
    {
      return super.read();
    }
    catch (InterruptedIOException | ExIO e)
    {
      // Timeouts and ExIO pass through unchanged, so a timeout stays distinct from a dead
      // connection and ExIO is never wrapped twice.
      throw e;
    }
    catch (IOException e)
    {
      // The cause is dropped; only its message is kept.
      throw new ExIO(e.getMessage());
    }
  }

  public int read(byte[] buffer, int off, int len) throws IOException
  {
    try
    {
      return super.read(buffer, off, len);
    }
    catch (InterruptedIOException | ExIO e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw new ExIO(e.getMessage());
    }
  }
}
