package arc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * This describes the interface required by any connections provided through any
 * transport layers.
 *
 */
public interface Connection extends app.util.Connection {

    /**
     * Get the INET address for the remote side of this connection.
     */
    InetAddress getAddress();

    /**
     * Return an input stream this can be used to access this connection.
     */
    InputStream getInputStream();

    /**
     * Return an output stream this can be used to access this connection.
     */
    OutputStream getOutputStream(long limit);

    /**
     * Set the throttle for the output pipe.
     */
    void setThrottle(CancelCheck cancel, long throttle, boolean drain);

    /**
     * If there is an output stream, empty any remaining bytes.
     */
    void flush();

    /**
     * Close this connection.
     * @exception IOException The connection was unable to be closed.
     */
    void close() throws IOException;

    /**
     * Set the connection timeout.
     * @exception SocketException Unable to set the time out on the socket.
     */
    void setTimeout(int timeout) throws SocketException;

    /**
     * The progress listener of app.util.Connection is the throttle's cancel check.
     */
    @Override
    default void configure(CancelCheck progressListener, long totalBytes, boolean sizeKnown) {
        setThrottle(progressListener, totalBytes, sizeKnown);
    }

    @Override
    default void finishOutput() {
        flush();
    }
}
