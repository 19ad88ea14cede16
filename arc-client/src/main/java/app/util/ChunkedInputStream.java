package app.util;

import arc.network.ExEOS;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads content of unknown length sent in chunks: each chunk is a 4-byte big-endian length
 * followed by that many bytes, and a chunk of length 0 ends the content.
 */
public class ChunkedInputStream extends InputStream
{
  private final DataInputStream in;
  private int chunkRemaining;
  private boolean ended;

  public ChunkedInputStream(InputStream in)
  {
    this.in = new DataInputStream(in);
    this.chunkRemaining = 0;
    this.ended = false;
  }

  public int read() throws IOException
  {
    // Goes through the array read so chunk headers are handled in one place.
    byte[] one = new byte[1];
    int n = read(one, 0, 1);
    // Masking returns 0 to 255, keeping -1 only for end of content.
    return (n == -1 ? -1 : one[0] & 0xFF);
  }

  public int read(byte[] buffer, int off, int len) throws IOException
  {
    // A zero-length request returns without reading a header, so the end is not detected here.
    if (len == 0) return 0;
    if (!nextChunk()) return -1;
    // Never reads past the current chunk, so the next length header stays in the stream.
    int n = in.read(buffer, off, Math.min(len, chunkRemaining));
    // The stream ending inside a chunk is an error, not a clean end.
    if (n == -1) throw new ExEOS();
    chunkRemaining -= n;
    return n;
  }

  public int available() throws IOException
  {
    if (ended) return 0;
    // Counts only the current chunk, so this is 0 between chunks even when more follow.
    return Math.min(chunkRemaining, in.available());
  }

  /**
   * Moves to a chunk with bytes left; false once the end chunk has been read.
   */
  private boolean nextChunk() throws IOException
  {
    while (!ended && chunkRemaining == 0)
    {
      int length = in.readInt();
      // A negative length is rejected.
      if (length < 0) throw new IOException("Invalid chunk length: " + length);
      // After the end chunk, reads return -1 without touching the stream.
      if (length == 0) ended = true;
      chunkRemaining = length;
    }
    return !ended;
  }
}
