package arc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection implements Connection {

    private InetAddress address;

    private Socket socket;

    private InputStream input;

    /**
     * Raw throttled stream kept beside the buffered one, so throttling and draining act on it
     * directly.
     */
    private ThrottledOutput throttledOutput;

    private OutputStream output;

    private Thread thread;

    /**
     * This is called by the transport layer to provide an instance of this
     * connection to a service provider.
     */
    public SocketConnection(Socket sock, InetAddress addr, int port) throws IOException {
        this.socket = sock;
        this.address = addr;
        this.input = new BufferedInputStream(socket.getInputStream());
        this.throttledOutput = new ThrottledOutput(socket.getOutputStream());
        this.output = new BufferedOutputStream(throttledOutput);
    }

    /**
     * Return an input stream this can be used to access this connection.
     */
    @Override
    public InputStream getInputStream() {
        return input;
    }

    /**
     * The address of this socket.
     */
    @Override
    public InetAddress getAddress() {
        return address;
    }

    /**
     * Get an output stream to use on this connection.
     */
    @Override
    public OutputStream getOutputStream(long chunkSize) {
        // The size argument is ignored; every caller gets the same buffered stream.
        return output;
    }

    /**
     * Set the output pipe throttle.
     */
    @Override
    public void setThrottle(CancelCheck cancel, long throttle, boolean drain) {
        throttledOutput.setThrottle(cancel, throttle, drain);
    }

    /**
     * If there is an output stream, empty any remaining bytes.
     */
    @Override
    @lombok.SneakyThrows
    public void flush() {
        // Bytes still in the buffered stream go to the throttled stream first, then it is drained.
        output.flush();
        throttledOutput.drain();
    }

    @Override
    public synchronized void close() throws IOException {
        // Setting socket to null makes a second close a no-op; setTimeout after close throws
        // NullPointerException.
        if (socket != null) {
            socket.close();
            socket = null;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    @Override
    public void setTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }
}
