package arc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an archive one entry at a time: startEntry, the entry's bytes to getOutputStream, then
 * closeEntry; finish ends the archive.
 */
public abstract class ArchiveStream
{
  /**
   * Starts an entry of the given size, or -1 if it is not known.
   */
  public abstract void startEntry(String owner, String name, long size);

  public abstract void closeEntry();

  public abstract OutputStream getOutputStream();

  public abstract void finish() throws IOException;

  /**
   * Adds the whole input as one entry. A Stream input gives the entry's size; any other input is
   * added with an unknown size.
   */
  public void add(String owner, String name, InputStream in) throws IOException
  {
    // Example: a Stream with 512 bytes remaining starts a 512-byte entry; a plain InputStream
    // gives -1.
    long size = (in instanceof Stream ? ((Stream)in).remaining() : -1);
    startEntry(owner, name, size);
    StreamCopier.copy(in, getOutputStream(), size);
    // closeEntry checks the written count against the declared size.
    closeEntry();
  }
}
