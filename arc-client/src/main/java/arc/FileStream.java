/*
 * Reads a file through a RandomAccessFile and keeps its own position, so remaining and available
 * need no extra file calls. The length is read once at open, so if the file grows later, size and
 * remaining do not change.
 */
package arc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a file's content.
 */
public class FileStream extends Stream
{
  private RandomAccessFile file;
  private long length;
  private long position;

  public FileStream(File f) throws IOException
  {
    file = new RandomAccessFile(f, "r");
    length = file.length();
    position = 0;
  }

  public int read() throws IOException
  {
    int b = file.read();
    // End of file (-1) leaves the position unchanged.
    if (b >= 0) position++;
    return b;
  }

  public int read(byte[] buffer, int off, int len) throws IOException
  {
    int n = file.read(buffer, off, len);
    // Only a positive count moves the position on; -1 at the end does not.
    if (n > 0) position += n;
    return n;
  }

  public long remaining()
  {
    return length - position;
  }

  public long size()
  {
    return length;
  }

  public long getPosition()
  {
    return position;
  }

  public boolean supportsSeek()
  {
    return true;
  }

  public long seek(long pos) throws IOException
  {
    // Seeking to exactly the length is allowed and puts the stream at its end.
    if (pos < 0 || pos > length)
      throw new IOException("Attempt to seek outside the file (size=" + length + "): " + pos);
    file.seek(pos);
    position = pos;
    return position;
  }

  public void skipToEnd() throws IOException
  {
    seek(length);
  }

  public int available()
  {
    // Capped for the int result: a 3 GB file read from the start reports 2147483647.
    return (int)Math.min(Integer.MAX_VALUE, remaining());
  }

  public void close() throws IOException
  {
    file.close();
  }
}
