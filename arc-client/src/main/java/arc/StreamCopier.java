/*
 * Copies bytes from an input stream to an output stream or a file, reusing byte arrays from shared
 * pools of nine fixed sizes. copyInternal chooses a route: a zero length returns at once, and an
 * unknown length (-1) may be handed to a stream that copies itself. Otherwise copyBuffered runs
 * with one buffer, or, above the large-copy threshold, with two alternating buffers and a
 * GuardedOutputStream around the output. A known length is read in full or fails, while an unknown
 * one runs until the input reports nothing left.
 */
package arc;

import arc.exception.AbortedException;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class StreamCopier
{
  /**
   * Pool sizes, largest first; borrowBuffer relies on this descending order to find the largest
   * size that fits a request.
   */
  public static int[] BUFFER_SIZES
  = new int[]{ 1024*1024, 512*1024, 256*1024, 128*1024, 64*1024,
    16*1024, 8*1024, 4*1024, 1*1024  };

  /**
     Synchronized on StreamCopier.class
   */
  private static List[] bufferPools = new List[BUFFER_SIZES.length];

  /**
   * -1 disables the double-buffered path; CopyOptions can override it for a single copy.
   */
  private static volatile long largeCopyThreshold = -1;

  public static long copy(InputStream in, OutputStream out, long length)
    throws IOException
  {
    return copyInternal(in, out, length, null, null);
  }

  public static long copy(Stream in, OutputStream out)
    throws IOException
  {
    // remaining() may be -1 for a stream of unknown size, which selects the unknown-length copy.
    return copyInternal(in, out, in.remaining(), null, null);
  }

  public static long copyWithProgress(
    Stream in, OutputStream out, CopyProgress progress)
      throws IOException
  {
    return copyInternal(in, out, in.remaining(), null, progress);
  }

  public static long copy(InputStream in, OutputStream out, long length,
    CopyOptions options) throws IOException
  {
    return copyInternal(in, out, length, options, null);
  }

  public static long copy(InputStream in, OutputStream out)
   throws IOException
  {
    return copyInternal(in, out, -1, null, null);
  }

  public static long copy(Stream in, OutputStream out, long length)
    throws IOException
  {
    return copyInternal(in, out, length, null, null);
  }

  public static long copyToFile(
    InputStream in, File file, long length, CopyOptions options, SyncMode sync)
      throws IOException
  {
    FileOutputStream fout = new FileOutputStream(file);
    try
    {
      long bytesCopied =
        copy(in, fout, length, options);

      // Flushing first lets any pending bytes reach the file before the channel is forced.
      if (sync != null)
      {
        fout.flush();
        sync.sync(fout);
      }

      return bytesCopied;
    }
    finally
    {
      fout.close();
    }
  }

  public static void copyToFile(Stream in, File file)
    throws IOException
  {
    copyToFile(in, file, in.remaining());
  }

  public static void copyToFile(Stream in, File file, long length)
    throws IOException
  {
    copyToFile(in, file, length, null);
  }

  public static long copyToFile(Stream in, File file, long length, SyncMode sync)
    throws IOException
  {
    return copyToFile(in, file, length, null, sync);
  }

  private static long copyInternal(
    InputStream in, OutputStream out, long length,
    CopyOptions options, CopyProgress progress)
      throws IOException
  {
    // Returns before borrowing a buffer, so an empty copy touches neither stream.
    if (length == 0) return 0;

    // Streams that know how to copy themselves bypass buffering for a copy of unknown length; a
    // given length is copied through the buffers.
    if (length == -1 && in instanceof SelfCopyingStream)
    {
      return ((SelfCopyingStream)in).copyTo(out);
    }
    if (length == -1 && out instanceof SelfReadingStream)
    {
      return ((SelfReadingStream)out).copyFrom(in);
    }

    // Read once into a local so a concurrent change cannot alter the decision partway through this
    // call.
    long largeCopyThreshold = StreamCopier.largeCopyThreshold;
    long chunkSize = 512;
    long maxChunk = Long.MAX_VALUE;
    // Options replace the defaults: a disabled threshold forces -1, an enabled one without a value
    // keeps the shared setting, and chunkSize and maxChunk size the buffers.
    if (options != null)
    {
      if (options.thresholdEnabled)
      {
        if (options.thresholdSet())
          largeCopyThreshold = options.threshold;
      }
      else
      {
        largeCopyThreshold = -1;
      }

      chunkSize = options.chunkSize;
      maxChunk = options.maxChunk;
    }

    // Example: a 10 MiB threshold and a 50 MiB length take the double-buffered path; an unknown
    // length of -1 never exceeds a non-negative threshold, so it stays chunked.
    boolean doLargeCopy = (largeCopyThreshold != -1 && length > largeCopyThreshold);
    
    if (doLargeCopy)
    {
      return copyLarge(in, out, length, chunkSize, maxChunk, progress);
    }
    else
    {
      return copyChunked(in, out, length, chunkSize, maxChunk, progress);
    }
  }

  private static long copyChunked(
    InputStream in, OutputStream out, long length,
    long chunkSize, long maxChunk, CopyProgress progress)
      throws IOException
  {
    return copyBuffered(in, out, length, chunkSize, maxChunk, progress, false);
  }

  private static long copyLarge(
    InputStream in, OutputStream out, long length,
    long chunkSize, long maxChunk, CopyProgress progress)
      throws IOException
  {
    return copyBuffered(in, out, length, chunkSize, maxChunk, progress, true);
  }

  private static long copyBuffered(
    InputStream in, OutputStream out, long length,
    long chunkSize, long maxChunk, CopyProgress progress,
    boolean useDoubleBuffer)
      throws IOException
  {
    boolean lengthKnown;
    long bufferRequestSize;
    // Without a length the buffer is sized from a hint: the stream's declared size if it is a
    // SizedStream, else the larger of chunkSize and available().
    if (length == -1)
    {
      lengthKnown = false;
      bufferRequestSize = chunkSize;
      if (in instanceof SizedStream)
      {
        bufferRequestSize = ((SizedStream)in).size();
      }
      else
      {
        long inAvailable = in.available();
        if (inAvailable > bufferRequestSize)
          bufferRequestSize = inAvailable;
      }
    }
    else
    {
      lengthKnown = true;
      bufferRequestSize = length;
    }

    // The request is only a hint that borrowBuffer rounds to a pool size, so 3,000,000 bytes gets
    // a 1 MiB buffer and is copied in chunks of 1048576, 1048576 and 902848.
    byte[] buffer = borrowBuffer(bufferRequestSize, maxChunk);
    byte[] buffer2 = null;
    GuardedOutputStream tempOut = null;

    // Both buffers come from the same pool size, and from here on writes go through the wrapper.
    if (useDoubleBuffer)
    {
      buffer2 = borrowBuffer(bufferRequestSize, maxChunk);
      tempOut = new GuardedOutputStream(out, false);
      out = tempOut;
    }

    try
    {
      if (lengthKnown)
      {
        long totalCopied = length;
        byte[] actbuf = null;
        while (length > 0)
        {
          if (actbuf == null)
          {
            actbuf = buffer;
          }
          else if (useDoubleBuffer)
          {
            // Each chunk switches to the other buffer, so the one just written is left untouched
            // while the next is read.
            actbuf = (actbuf == buffer
              ? buffer2 : buffer);
          }

          long readChunkSize = length;
          if (readChunkSize > actbuf.length) readChunkSize = actbuf.length;

          long progressCheckInterval =
            (progress == null ? Long.MAX_VALUE
              : progress.getCheckInterval());
          // The counter restarts with each chunk; isAborted is asked once interval bytes have been
          // read within the current chunk.
          long progressCheckCount = 0;

          int filledAmount = 0;
          int remaining = (int)readChunkSize;
          while (remaining > 0)
          {
            if (progress != null && progressCheckCount >= progressCheckInterval)
            {
              if (progress.isAborted()) throw new AbortedException();
              progressCheckCount = 0;
            }

            int n;
            try
            {
              n = in.read(actbuf, filledAmount, remaining);
            }
            catch (Throwable t)
            {
              throw new IOException("Failed to read from source: " +
                t.getMessage(), t);
            }

            // A known length must be delivered in full, so an end of input or a zero-byte read
            // before the chunk fills is an error.
            if (n <= 0) throw new EOFException();
            filledAmount += n;
            remaining -= n;
            progressCheckCount += n;
          }

          try
          {
            out.write(actbuf, 0, filledAmount);
            // The chunk is counted off only after its write succeeds; length reaching 0 ends the
            // loop.
            length -= readChunkSize;
          }
          catch (Throwable t)
          {
            throw new IOException("Failed to write to destination: " +
              t.getMessage(), t);
          }
        }

        return totalCopied;
      }
      else
      {
        long totalCopied = 0;
        boolean done = false;
        byte[] actbuf = null;
        while (!done)
        {
          long chunkStart = totalCopied;
          long size;

          if (actbuf == null)
          {
            actbuf = buffer;
          }
          else if (useDoubleBuffer)
          {
            actbuf = (actbuf == buffer
              ? buffer2 : buffer);
          }

          size = actbuf.length;
          int filledAmount = 0;
          int remaining = (int)size;
          while (remaining > 0)
          {
            // Unknown length: fill the buffer, write it whole, and repeat until a read gives
            // nothing.
            int n = in.read(actbuf, filledAmount, remaining);
            if (n > 0)
            {
              filledAmount += n;
              remaining -= n;
              totalCopied += n;
            }
            else if (in.available() == 0)
            {
              done = true;
              if (filledAmount > 0)
                out.write(actbuf, 0, filledAmount);
              break;
            }
            else
            {
              // Nothing was read although data is still reported available
              if (totalCopied == 0)
      	      	throw new EOFException();
              done = true;
              if (totalCopied != chunkStart && filledAmount > 0)
                out.write(actbuf, 0, filledAmount);
              break;
            }
          }

          if (!done)
            out.write(actbuf, 0, filledAmount);
        }

        return totalCopied;
      }
    }
    catch (AbortedException e)
    {
      // AbortedException is caught first, so it leaves unchanged instead of being wrapped by the
      // Throwable branch.
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      // Any other failure, such as a RuntimeException or an Error, leaves as an IOException with
      // it as the cause.
      throw new IOException(e);
    }
    finally
    {
      // The wrapper finishes its pending write first; then the buffers go back to the shared pools,
      // even on failure, and a caller must not keep using them afterward.
      if (tempOut != null)
        tempOut.finish(false);
      returnBuffer(buffer);
      if (buffer2 != null)
        returnBuffer(buffer2);
    }
  }

  public static byte[] allocateBuffer(long size)
  {
    // The cap equals the request, so the buffer is the largest pool size not above size, with 1
    // KiB as the smallest.
    return borrowBuffer(size, size);
  }


  public synchronized static byte[] borrowBuffer(long size, long maxChunk)
  {
    // A maxChunk of 0 or less means no cap.
    if (maxChunk > 0 && size > maxChunk)
      size = maxChunk;

    int bufferIdx = 0;
    // Walk down until a size fits: 3000 bytes skips every size above it and stops at 1 KiB, while
    // 2 MiB stops at once at 1 MiB.
    while (bufferIdx < BUFFER_SIZES.length
      && size < BUFFER_SIZES[bufferIdx])
    {
      bufferIdx++;
    }
    // A request under 1 KiB passes every size and still gets the 1 KiB buffer, so a buffer can be
    // larger than asked.
    if (bufferIdx == BUFFER_SIZES.length)
      bufferIdx = BUFFER_SIZES.length - 1;

    int bufferSize = BUFFER_SIZES[bufferIdx];
    List pool = bufferPools[bufferIdx];
    if (pool == null)
    {
      pool = new LinkedList();
      bufferPools[bufferIdx] = pool;
    }

    // Pools start empty and grow on demand; a new array is allocated only when none of that size
    // is free.
    if (pool.size() == 0)
    {
      pool.add(new byte[bufferSize]);
    }
    return (byte[])pool.remove(0);
  }

  public synchronized static void returnBuffer(byte[] buffer)
  {
    // The buffer must come from borrowBuffer: its length then matches a pool size, and that pool
    // already exists.
    int bufferIdx = 0;
    while (bufferIdx < BUFFER_SIZES.length
      && buffer.length != BUFFER_SIZES[bufferIdx])
    {
      bufferIdx++;
    }

    bufferPools[bufferIdx].add(buffer);
  }
}
