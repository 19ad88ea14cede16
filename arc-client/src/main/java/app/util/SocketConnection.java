/*
 * Wraps a connected socket as a Connection. Reads come through a buffered input. Writes pass
 * through a BufferedOutputStream into an OutputFilter on the socket's output, so configure and
 * finishOutput steer progress reporting for every write.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection implements Connection
{
  private InetAddress address;
  private Socket socket;
  private InputStream inputStream;
  private OutputFilter output;
  private OutputStream buffered;
  private Thread reader;

  public SocketConnection( Socket socket, InetAddress address, int port ) throws IOException
  {
    this.socket = socket;
    this.address = address;

    inputStream = new BufferedInputStream( this.socket.getInputStream() );
    output = new OutputFilter( this.socket.getOutputStream() );
    // The buffer sits above the filter, so the filter sees and reports bytes only when the buffer
    // fills or is flushed.
    buffered = new BufferedOutputStream( output );
  }


  @Override
  public InputStream getInputStream()
  {
    return inputStream;
  }


  @Override
  public InetAddress getAddress()
  {
    return address;
  }


  @Override
  public OutputStream getOutputStream( long contentLength )
  {
    // contentLength is not used; every call returns the same buffered stream.
    return buffered;
  }


  @Override
  public void configure( arc.CancelCheck progressListener, long totalBytes, boolean sizeKnown )
  {
    output.configure( progressListener, totalBytes, sizeKnown );
  }


  @Override
  public void finishOutput()
  {
    output.finish();
  }

  @Override
  public synchronized void close() throws IOException
  {
    // Clearing socket makes any later close do nothing.
    if ( socket != null )
    {
      socket.close();
      socket = null;

      if ( reader != null )
      {
        reader.interrupt();
      }
    }
  }

  @Override
  public void setTimeout( int timeout ) throws SocketException
  {
    socket.setSoTimeout( timeout );
  }

}
