package arc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Writes to the wrapped stream on its own thread, so the caller can fill its next buffer while the
 * previous one is written. Each write waits for the one before it; the bytes are copied, so the
 * caller may reuse its buffer at once. A failed write is reported by the next call. finish waits
 * for the last write and leaves the wrapped stream open unless asked to close it.
 */
public class GuardedOutputStream extends OutputStream
{
  private final OutputStream out;
  private final boolean closeOut;
  private final ExecutorService writer;
  private byte[] pending = new byte[0];
  private Future<?> last;

  public GuardedOutputStream(OutputStream out, boolean closeOut)
  {
    this.out = out;
    this.closeOut = closeOut;
    // A daemon thread, so a stream that is never finished does not keep the JVM alive.
    this.writer = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "GuardedOutputStream");
      t.setDaemon(true);
      return t;
    });
  }

  public void write(int b) throws IOException
  {
    write(new byte[]{ (byte)b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    // Waiting first keeps at most one write in flight. Writes then reach out in order, and pending
    // is free to be reused.
    await();
    // The buffer grows to the largest write seen and never shrinks; the task writes only len bytes
    // of it.
    if (pending.length < len) pending = new byte[len];
    System.arraycopy(b, off, pending, 0, len);
    final byte[] data = pending;
    last = writer.submit(() -> {
      out.write(data, 0, len);
      return null;
    });
  }

  public void flush() throws IOException
  {
    await();
    out.flush();
  }

  public void close() throws IOException
  {
    finish(closeOut);
  }

  /**
   * Waits for the last write, then flushes, and closes the wrapped stream if close is true.
   */
  public void finish(boolean close) throws IOException
  {
    try
    {
      flush();
    }
    finally
    {
      // The writer is shut down even when the last write failed.
      writer.shutdown();
      if (close) out.close();
    }
  }

  private void await() throws IOException
  {
    if (last == null) return;
    Future<?> f = last;
    // last is cleared before waiting, so a failed write is reported once and later calls carry on.
    last = null;
    try
    {
      f.get();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while writing", e);
    }
    catch (java.util.concurrent.ExecutionException e)
    {
      Throwable cause = e.getCause();
      // An IOException from the write is rethrown as is; any other failure is wrapped.
      if (cause instanceof IOException) throw (IOException)cause;
      throw new IOException(cause);
    }
  }
}
