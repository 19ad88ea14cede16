/*
 * Copies bytes from an input to an output through pooled byte arrays, using either a single-buffer
 * loop or a two-buffer alternating loop depending on how the length compares with a threshold.
 * Every public copy overload calls copyInternal. copyInternal first hands unknown-length copies to
 * streams that copy themselves, then resolves the threshold and buffer bounds from CopyOptions and
 * calls copyLoop. copyLoop takes its buffers from allocateBuffer and returns them with
 * releaseBuffer in its finally block, so the static pools, guarded by the class lock, hold every
 * buffer not in use. A CopyMonitor, when one is given, is polled for abort between reads.
 */
package app.util;

import arc.CopyOptions;
import arc.GuardedOutputStream;
import arc.SelfCopyingStream;
import arc.SelfReadingStream;
import arc.SizedStream;
import arc.Stream;
import arc.exception.AbortedException;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class StreamCopy
{
  // Buffer sizes of the pools, largest first.
  public static int[] POOL_SIZES = new int[]{1048576, 524288, 262144, 131072, 65536, 16384, 8192, 4096, 1024};
  /**
   * One lazily created list for each entry of POOL_SIZES at the same index; each list holds idle
   * buffers of exactly that size.
   */
  private static List[] BUFFER_POOLS = new List[POOL_SIZES.length];
  /**
   * -1, the initial value, turns alternation off unless CopyOptions supplies a threshold.
   */
  private static volatile long PARALLEL_THRESHOLD = -1;

  /**
   * A length of -1 means unknown, and the copy runs until the input runs dry; any other length
   * must be delivered in full or an EOFException is thrown.
   */
  public static long copy( InputStream input, OutputStream output, long length ) throws IOException
  {
    return copyInternal( input, output, length, null, null );
  }

  public static long copy( Stream source, OutputStream output ) throws IOException
  {
    return copyInternal( source, output, source.remaining(), null, null );
  }

  public static long copyMonitored( Stream source, OutputStream output, CopyMonitor monitor ) throws IOException
  {
    return copyInternal( source, output, source.remaining(), null, monitor );
  }

  public static long copyConfigured( InputStream input, OutputStream output, long length, CopyOptions options ) throws IOException
  {
    return copyInternal( input, output, length, options, null );
  }

  /**
   * Copies with an unknown length, so a self-copying input or a self-reading output may take over
   * the copy.
   */
  public static long copy( InputStream input, OutputStream output ) throws IOException
  {
    return copyInternal( input, output, -1, null, null );
  }

  public static long copy( Stream source, OutputStream output, long length ) throws IOException
  {
    return copyInternal( source, output, length, null, null );
  }

  /**
   * Creates or truncates the file, copies into it, and closes it in finally even when the copy
   * fails.
   */
  public static long copyToFile( InputStream input, File file, long length, CopyOptions options, SyncMode syncMode ) throws IOException
  {
    FileOutputStream fos = new FileOutputStream( file );
    try
    {
      long amount = copyConfigured( input, fos, length, options );
      // A non-null mode flushes and then forces the written data to storage before the count is
      // returned.
      if ( syncMode != null )
      {
        fos.flush();
        syncMode.sync( fos );
      }
      return amount;
    }
    finally
    {
      fos.close();
    }
  }

  public static void copyToFile( Stream source, File file ) throws IOException
  {
    copyToFile( source, file, source.remaining() );
  }

  public static void copyToFile( Stream source, File file, long length ) throws IOException
  {
    copyToFile( source, file, length, null );
  }

  /**
   * Null options mean default buffer sizes and threshold.
   */
  public static long copyToFile( Stream source, File file, long length, SyncMode syncMode ) throws IOException
  {
    return copyToFile( source, file, length, null, syncMode );
  }

  private static long copyInternal( InputStream input, OutputStream output, long length, CopyOptions options, CopyMonitor monitor ) throws IOException
  {
    // A zero length returns at once, before any buffer is taken or a self-copying stream is
    // consulted.
    if ( length == 0 )
    {
      return 0;
    }

    // Streams that copy themselves take over a transfer of unknown length, so options, monitor and
    // buffer pooling are skipped; a given length is copied through the buffers.
    if ( length == -1 && input instanceof SelfCopyingStream )
    {
      return ( (SelfCopyingStream) input ).copyTo( output );
    }

    if ( length == -1 && output instanceof SelfReadingStream )
    {
      return ( (SelfReadingStream) output ).copyFrom( input );
    }

    // Options override the defaults: thresholdEnabled false forces -1, while enabled but unset
    // keeps the class default; chunkSize and maxChunk replace the 512 minimum and the unbounded
    // maximum.
    long threshold = PARALLEL_THRESHOLD;
    long minBuffer = 512;
    long maxBuffer = Long.MAX_VALUE;

    if ( options != null )
    {
      if ( options.thresholdEnabled )
      {
        if ( options.thresholdSet() )
        {
          threshold = options.threshold;
        }
      }
      else
      {
        threshold = -1;
      }
      minBuffer = options.chunkSize;
      maxBuffer = options.maxChunk;
    }

    boolean parallel = false;

    // Alternation needs a threshold other than -1 and a length above it; threshold 10000000 with
    // length 50000000 alternates, while length -1 never exceeds a non-negative threshold.
    if ( threshold != -1 )
    {
      if ( length > threshold )
      {
        parallel = true;
      }
    }

    if ( parallel )
    {
      return copyAlternating( input, output, length, minBuffer, maxBuffer, monitor );
    }
    else
    {
      return copyWithBuffers( input, output, length, minBuffer, maxBuffer, monitor );
    }
  }

  private static long copyWithBuffers( InputStream input, OutputStream output, long length, long minBuffer, long maxBuffer, CopyMonitor monitor ) throws IOException
  {
    return copyLoop( input, output, length, minBuffer, maxBuffer, monitor, false );
  }

  /**
   * A known length sizes the buffer toward the length; otherwise it is sized toward the stream's
   * own size for a SizedStream, or the larger of minBuffer and available(). allocateBuffer then
   * caps the size at maxBuffer and rounds it to a pool size.
   */
  private static long copyLoop( InputStream input, OutputStream output, long length, long minBuffer,
                                long maxBuffer, CopyMonitor monitor, boolean alternating ) throws IOException
  {
    boolean hasLength;
    long bufferSize;

    if ( length == -1 )
    {
      hasLength = false;
      bufferSize = minBuffer;
      if ( input instanceof SizedStream )
      {
        bufferSize = ( (SizedStream) input ).size();
      }
      else
      {
        int avail = input.available();
        if ( avail > bufferSize )
        {
          bufferSize = avail;
        }
      }
    }
    else
    {
      hasLength = true;
      bufferSize = length;
    }

    // The buffer may be larger or smaller than requested but is never under 1024 bytes; a reused
    // buffer keeps earlier contents outside the range filled.
    byte[] primaryBuffer = allocateBuffer( bufferSize, maxBuffer );
    byte[] secondaryBuffer = null;
    GuardedOutputStream chunkBuffer = null;

    // Alternating mode switches between two buffers while the wrapped output handles the previous one.
    if ( alternating )
    {
      secondaryBuffer = allocateBuffer( bufferSize, maxBuffer );
      // The original output is replaced for the rest of the method, so every write below reaches
      // it through chunkBuffer.
      chunkBuffer = new GuardedOutputStream( output, false );
      output = chunkBuffer;
    }

    // Failures leave as AbortedException or IOException; any other Throwable is wrapped in an
    // IOException.
    try
    {
      if ( hasLength )
      {
        byte[] writeBuffer = null;
        // remaining keeps the requested length as the return value, because length counts down as
        // chunks are written.
        long remaining = length;

        // Each pass fills one buffer-sized chunk completely before writing it; length 3000000 with
        // a 1048576-byte buffer runs chunks of 1048576, 1048576 and 902848 bytes.
        while ( length > 0 )
        {
          // Without alternation, only the primary buffer is ever used.
          if ( writeBuffer == null )
          {
            writeBuffer = primaryBuffer;
          }
          else if ( alternating )
          {
            if ( writeBuffer == primaryBuffer )
            {
              writeBuffer = secondaryBuffer;
            }
            else
            {
              writeBuffer = primaryBuffer;
            }
          }

          long chunkSize = length;
          if ( chunkSize > writeBuffer.length )
          {
            chunkSize = writeBuffer.length;
          }

          // The monitor is consulted once chunkLimit bytes of this chunk have been read, and then
          // the count restarts; a limit of 0 checks before every read.
          long chunkLimit = monitor == null ? Long.MAX_VALUE : monitor.getChunkLimit();
          long chunkRead = 0;
          int offset = 0;
          int toRead = (int) chunkSize;

          while ( toRead > 0 )
          {
            if ( monitor != null && chunkRead >= chunkLimit )
            {
              if ( monitor.isAborted() )
              {
                throw new AbortedException();
              }
              chunkRead = 0;
            }

            int bytesRead;
            try
            {
              // Read failures are wrapped with a source message and write failures with a
              // destination message, each keeping its cause, so callers can tell which side
              // failed.
              bytesRead = input.read( writeBuffer, offset, toRead );
            }
            catch ( Throwable e )
            {
              throw new IOException( "Failed to read from source: " + e.getMessage(), e );
            }

            // A read of -1 or 0 before the chunk is full ends the copy with EOFException.
            if ( bytesRead <= 0 )
            {
              throw new EOFException();
            }
            offset += bytesRead;
            toRead -= bytesRead;
            chunkRead += bytesRead;
          }

          try
          {
            output.write( writeBuffer, 0, offset );
            // length drops by the chunk size only after the write succeeds.
            length -= chunkSize;
          }
          catch ( Throwable e )
          {
            throw new IOException( "Failed to write to destination: " + e.getMessage(), e );
          }
        }
        return remaining;
      }
      else
      {
        // Unknown length: each buffer is filled as far as possible and written whole, until a read
        // returns 0 or -1.
        long totalRead = 0;
        byte[] readBuffer = null;
        boolean moreData = true;

        while ( moreData )
        {
          if ( readBuffer == null )
          {
            readBuffer = primaryBuffer;
          }
          else if ( alternating )
          {
            if ( readBuffer == primaryBuffer )
            {
              readBuffer = secondaryBuffer;
            }
            else
            {
              readBuffer = primaryBuffer;
            }
          }

          long chunkSize = readBuffer.length;
          int offset = 0;
          int toRead = (int) chunkSize;
          long startTotal = totalRead;

          while ( toRead > 0 )
          {
            int bytesRead = input.read( readBuffer, offset, toRead );

            if ( bytesRead > 0 )
            {
              offset += bytesRead;
              toRead -= bytesRead;
              totalRead += bytesRead;
            }
            else
            {
              // A short read ends the copy. With nothing available, the partial buffer is written
              // and the total returned, so an input that is empty from the start returns 0. If
              // nothing was read yet but available() is positive, the copy fails with
              // EOFException. Otherwise the partial buffer is written only if this chunk read
              // something.
              if ( input.available() == 0 )
              {
                if ( offset > 0 )
                {
                  output.write( readBuffer, 0, offset );
                }
                return totalRead;
              }
              else if ( totalRead == 0 )
              {
                throw new EOFException();
              }
              else
              {
                if ( totalRead != startTotal && offset > 0 )
                {
                  output.write( readBuffer, 0, offset );
                }
                return totalRead;
              }
            }
          }
          // A full buffer is written and another pass starts; the loop ends only through a short
          // read.
          output.write( readBuffer, 0, offset );
        }
        return totalRead;
      }
    }
    catch ( AbortedException e )
    {
      throw e;
    }
    catch ( IOException e )
    {
      throw e;
    }
    catch ( Throwable e )
    {
      throw new IOException( e );
    }
    finally
    {
      // The wrapping output finishes its pending write before the buffers go back to the pools.
      if ( chunkBuffer != null )
      {
        chunkBuffer.finish( false );
      }
      // Each buffer returns to its pool even when the copy fails.
      releaseBuffer( primaryBuffer );
      if ( secondaryBuffer != null )
      {
        releaseBuffer( secondaryBuffer );
      }
    }
  }

  private static long copyAlternating( InputStream input, OutputStream output, long length, long minBuffer, long maxBuffer, CopyMonitor monitor ) throws IOException
  {
    return copyLoop( input, output, length, minBuffer, maxBuffer, monitor, true );
  }

  /**
   * Uses the desired size as its own cap, so the result rounds down to a pool size, or up to 1024.
   */
  public static byte[] allocateBuffer( long desiredSize )
  {
    return allocateBuffer( desiredSize, desiredSize );
  }

  /**
   * A maxSize of 0 or less means no cap. Desired 300000 skips 1048576 and 524288 and picks 262144;
   * desired 500 is below every size, so the index runs off the end and falls back to the last
   * size, 1024.
   */
  public static synchronized byte[] allocateBuffer( long desiredSize, long maxSize )
  {
    if ( maxSize > 0 && desiredSize > maxSize )
    {
      desiredSize = maxSize;
    }

    // Pick the largest pool size that does not exceed the desired size, or the smallest pool.
    int poolIndex = 0;
    while ( poolIndex < POOL_SIZES.length && desiredSize < POOL_SIZES[poolIndex] )
    {
      poolIndex++;
    }
    if ( poolIndex == POOL_SIZES.length )
    {
      poolIndex = POOL_SIZES.length - 1;
    }

    int bufferSize = POOL_SIZES[poolIndex];


    List pool = BUFFER_POOLS[poolIndex];
    if ( pool == null )
    {
      pool = new LinkedList();
      BUFFER_POOLS[poolIndex] = pool;
    }

    // An empty pool gets a fresh array that is removed at once, so no other caller holds the
    // returned buffer until it is released.
    if ( pool.size() == 0 )
    {
      byte[] newBuffer = new byte[bufferSize];
      pool.add( newBuffer );
    }

    return (byte[]) pool.remove( 0 );
  }

  /**
   * Finds the pool by exact length, so only arrays obtained from allocateBuffer belong here; the
   * list already exists because allocation created it.
   */
  public static synchronized void releaseBuffer( byte[] buffer )
  {
    int poolIndex = 0;
    while ( poolIndex < POOL_SIZES.length && buffer.length != POOL_SIZES[poolIndex] )
    {
      poolIndex++;
    }

    BUFFER_POOLS[poolIndex].add( buffer );
  }
}
