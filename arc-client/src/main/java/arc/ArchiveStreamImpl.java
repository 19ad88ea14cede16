package arc;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The archive stream that StreamFactory makes: an archive named by its MIME type, written through
 * a send buffer of the given size (none if it is 0 or less). In chunk mode the archive keeps an
 * index of its entries and may hold entries of unknown size, which needs an unbuffered file
 * output.
 */
class ArchiveStreamImpl extends ArchiveWriter
{
  ArchiveStreamImpl(OutputStream out, int bufferSize, String mime, boolean chunkMode)
  {
    // Flags are always 0; the buffer wraps out, so a FileOutputStream under it no longer gives
    // seek support.
    super(bufferSize > 0 ? new BufferedOutputStream(out, bufferSize) : out, 0, mime, chunkMode);
  }
}
