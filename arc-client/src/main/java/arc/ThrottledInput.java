package arc;

import arc.exception.AbortedException;

import java.io.IOException;

/**
 * Reports the bytes read from a stream to a CancelCheck and stops the read when it is cancelled.
 * When armed, begin fires on the first read and end once the stream is used up.
 */
public class ThrottledInput extends Stream
{
  private CancelCheck check;
  private Stream in;
  private boolean pending;
  private boolean active;

  public ThrottledInput(CancelCheck check, Stream in, boolean armed)
  {
    this.check = check;
    this.in = in;
    // When not armed, begin and end never fire; the bytes read are still reported.
    this.pending = armed;
    this.active = false;
  }

  public int read() throws IOException
  {
    byte[] one = new byte[1];
    int n = read(one, 0, 1);
    // A result of 0 or -1 from the block read is reported as the end of the stream.
    return (n <= 0 ? -1 : one[0] & 0xFF);
  }

  public int read(byte[] buffer, int off, int len) throws IOException
  {
    // Checked before every read, so a cancel takes effect at the next call, not during one.
    if (check.isCancelled()) throw new AbortedException();
    if (pending)
    {
      // begin gets the full size, not what remains, even when the stream was already partly read.
      check.begin(0, in.size());
      pending = false;
      active = true;
    }

    int n = in.read(buffer, off, len);
    if (n > 0) check.transferred(n);
    // end fires at most once: on -1, or as soon as the last byte is read, whichever comes first.
    if (active && (n == -1 || in.remaining() == 0))
    {
      check.end(0);
      active = false;
    }
    return n;
  }

  public long remaining()
  {
    return in.remaining();
  }

  public long size()
  {
    return in.size();
  }

  public long getPosition()
  {
    return in.getPosition();
  }

  public boolean supportsSeek()
  {
    return in.supportsSeek();
  }

  public long seek(long pos) throws IOException
  {
    return in.seek(pos);
  }

  public int available() throws IOException
  {
    return in.available();
  }

  public void close() throws IOException
  {
    in.close();
  }
}
