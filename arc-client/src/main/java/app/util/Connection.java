/*
 * Describes a connection to a remote address that exposes input and output streams, steers write
 * progress reporting through configure and finishOutput, and can be timed out and closed.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public interface Connection
{
  InetAddress getAddress();

  InputStream getInputStream();

  OutputStream getOutputStream( long contentLength );

  void configure( arc.CancelCheck progressListener, long totalBytes, boolean sizeKnown );

  void finishOutput();

  void close() throws IOException;

  void setTimeout( int timeoutMs ) throws SocketException;
}
