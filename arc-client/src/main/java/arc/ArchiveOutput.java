package arc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * The byte sink under an archive writer. Numbers are big-endian (as ByteCodec writes them); a
 * string is its UTF-8 length as an int (-1 for null) followed by its bytes. Between startData and
 * alignEntry it counts the entry's data bytes. It can move back to patch what it wrote when the
 * target is a file.
 */
public class ArchiveOutput extends OutputStream
{
  private final OutputStream out;
  private final FileChannel channel;
  private final byte[] scratch = new byte[8];
  private long position;
  private boolean inData;
  private long dataStart;
  private long dataWritten;
  private long dataLimit;

  public ArchiveOutput(OutputStream target, int flags)
  {
    // All writes are buffered; seek flushes first so pending bytes land before the channel moves.
    this.out = new BufferedOutputStream(target);
    // Only a FileOutputStream target gives a channel; any other target cannot seek.
    this.channel = (target instanceof FileOutputStream ? ((FileOutputStream)target).getChannel() : null);
    this.position = 0;
    this.inData = false;
    this.dataStart = -1;
    this.dataWritten = 0;
  }

  public boolean supportsSeek()
  {
    return channel != null;
  }

  public long position()
  {
    return position;
  }

  public void write(int b) throws IOException
  {
    out.write(b);
    moved(1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
    moved(len);
  }

  private void moved(long count) throws IOException
  {
    position += count;
    if (!inData) return;
    dataWritten += count;
    // The limit is inclusive: with a limit of 10, the tenth byte passes and the eleventh throws,
    // after it has already been buffered.
    if (dataWritten > dataLimit)
      throw new IOException("Too much data written for archive entry: more than " + dataLimit + " byte(s)");
  }

  public void writeLong(long v) throws IOException
  {
    // Writes the byte count ByteCodec reports from scratch, which holds at most 8 bytes.
    write(scratch, 0, ByteCodec.writeLong(scratch, 0, v));
  }

  public void writeInt(int v) throws IOException
  {
    write(scratch, 0, ByteCodec.writeInt(scratch, 0, v));
  }

  public void writeBoolean(boolean v) throws IOException
  {
    write(scratch, 0, ByteCodec.writeBoolean(scratch, 0, v));
  }

  public void writeString(String s) throws IOException
  {
    if (s == null)
    {
      // Length -1 keeps null apart from the empty string, which is written as length 0.
      writeInt(-1);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // The length counts UTF-8 bytes, not chars: "é" gives 2.
    writeInt(b.length);
    write(b, 0, b.length);
  }

  /**
   * Starts the data of an entry of at most the given size; the bytes that follow are counted.
   */
  public void startData(long size)
  {
    inData = true;
    dataLimit = size;
    dataStart = position;
    dataWritten = 0;
  }

  /**
   * Ends the current entry's data.
   */
  public void alignEntry()
  {
    inData = false;
  }

  /**
   * Offset at which the current entry's data starts.
   */
  public long dataStart()
  {
    return dataStart;
  }

  /**
   * Data bytes written for the current entry.
   */
  public long bytesWritten()
  {
    return dataWritten;
  }

  public void seek(long offset) throws IOException
  {
    if (channel == null)
      throw new IOException("Cannot seek - the archive output is not a file.");
    out.flush();
    channel.position(offset);
    // Moving does not change the entry's data count.
    position = offset;
  }

  public void flush() throws IOException
  {
    out.flush();
  }

  public void close() throws IOException
  {
    out.close();
  }
}
