/*
 * Passes bytes to a delegate stream and, while a CancelCheck target is set, reports them to it.
 * Each write calls transferred with its byte count; in the pending state the first write also
 * calls begin with the threshold, and end is called once that many bytes have been written.
 * configure resets the target, threshold and state between transfers, and finish ends a transfer
 * that is still in progress.
 */
package app.util;

import arc.CancelCheck;

import java.io.IOException;
import java.io.OutputStream;

public class OutputFilter extends OutputStream
{
  // Progress reporting states: nothing pending, start not yet reported, start reported.
  private static final int STATE_IDLE = 0;
  private static final int STATE_PENDING = 1;
  private static final int STATE_ACTIVE = 2;

  private CancelCheck target;
  private OutputStream delegate;
  private long written;
  private long threshold;
  private int state;

  public OutputFilter( OutputStream delegate )
  {
    this( null, delegate, 0L, false );
  }

  public OutputFilter( CancelCheck target, OutputStream delegate, long threshold, boolean flag )
  {
    this.target = target;
    this.delegate = delegate;
    this.written = 0L;
    this.threshold = threshold;

    // A true flag arms a begin call on the next write; false reports bytes without any begin or
    // end.
    if ( flag )
    {
      this.state = STATE_PENDING;
    }
    else
    {
      this.state = STATE_IDLE;
    }
  }

  public void configure( CancelCheck target, long threshold, boolean flag )
  {
    this.target = target;
    this.threshold = threshold;

    if ( flag )
    {
      this.state = STATE_PENDING;
    }
    else
    {
      this.state = STATE_IDLE;
    }
  }

  @Override
  public void write( byte[] data, int offset, int length ) throws IOException
  {
    if ( target == null )
    {
      delegate.write( data, offset, length );
    }
    else
    {
      // written restarts at begin, so the threshold counts only the bytes of this transfer.
      if ( state == STATE_PENDING )
      {
        target.begin( 0, threshold );
        state = STATE_ACTIVE;
        written = 0L;
      }
      delegate.write( data, offset, length );
      written += length;
      try
      {
        target.transferred( length );
      }
      catch ( Throwable e )
      {
        // A failure in transferred is rethrown as an IOException that keeps only its message.
        throw new IOException( e.getMessage() );
      }
      // Example: with threshold 100, writes of 60 and then 40 bytes bring written to 100, which
      // calls end(0) and returns the filter to idle.
      if ( ( state == STATE_ACTIVE ) && ( written >= threshold ) )
      {
        target.end( 0 );
        state = STATE_IDLE;
      }
    }
  }

  @Override
  public void write( int value ) throws IOException
  {
    if ( target == null )
    {
      delegate.write( value );
    }
    else
    {
      if ( state == STATE_PENDING )
      {
        target.begin( 0, threshold );
        state = STATE_ACTIVE;
        written = 0L;
      }
      delegate.write( value );
      written++;
      try
      {
        target.transferred( 1L );
      }
      catch ( Throwable e )
      {
        throw new IOException( e.getMessage() );
      }
      if ( ( state == STATE_ACTIVE ) && ( written == threshold ) )
      {
        target.end( 0 );
        state = STATE_IDLE;
      }
    }
  }

  @Override
  public void flush() throws IOException
  {
    delegate.flush();
  }

  /**
   * Ends a transfer that began and clears the sink, so later writes pass through unreported.
   */
  public void finish()
  {
    if ( state == STATE_ACTIVE )
    {
      target.end( 0 );
      state = STATE_IDLE;
    }
    target = null;
  }
}
