package stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the server's plain-framing port. Each message, request or reply, is a sequence of
 * records: version 1 (1 byte), flags (1), data length (8), count of records that follow (4), MIME
 * length (2), MIME (UTF-8), data; big-endian. Each client is served on its own thread, one
 * message after another, until it closes.
 */
public class PlainPort implements Closeable {

    private final ServerSocket socket;
    private final Services services;
    private final List<Socket> clients = new ArrayList<Socket>();

    /**
     * Listens on the loopback port (0 picks a free one).
     */
    public PlainPort(int port, Services services) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.services = services;
        Thread t = new Thread(this::accept, "plain-port-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread t = new Thread(() -> serve(client), "plain-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            while (true) {
                List<Services.Content> request = read(in);
                if (request == null) {
                    break;
                }
                write(out, services.respond(request));
            }
        } catch (IOException e) {
            System.err.println("plain port: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // closing anyway
            }
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /**
     * Reads one message; null if the client closed before it began.
     */
    static List<Services.Content> read(DataInputStream in) throws IOException {
        List<Services.Content> records = new ArrayList<Services.Content>();
        int more;
        do {
            int version = in.read();
            if (version == -1 && records.isEmpty()) {
                return null;
            }
            if (version != 1) {
                throw new IOException("Unsupported network protocol version (" + version + ")");
            }
            in.readByte();
            long length = in.readLong();
            more = in.readInt();
            int mimeLength = in.readUnsignedShort();
            byte[] mime = new byte[mimeLength];
            in.readFully(mime);
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("Unsupported record length " + length);
            }
            byte[] data = new byte[(int) length];
            in.readFully(data);
            records.add(new Services.Content(new String(mime, StandardCharsets.UTF_8), data));
        } while (more > 0);
        return records;
    }

    static void write(DataOutputStream out, List<Services.Content> records) throws IOException {
        for (int i = 0; i < records.size(); i++) {
            Services.Content c = records.get(i);
            byte[] mime = c.mimeType.getBytes(StandardCharsets.UTF_8);
            out.writeByte(1);
            out.writeByte(0);
            out.writeLong(c.data.length);
            out.writeInt(records.size() - 1 - i);
            out.writeShort(mime.length);
            out.write(mime);
            out.write(c.data);
        }
        out.flush();
    }

    /**
     * Stops listening and drops the clients' connections.
     */
    @Override
    public void close() throws IOException {
        socket.close();
        synchronized (clients) {
            for (Socket c : clients) {
                // Reset rather than close, as a server that goes away does; a socket its serving
                // thread has closed already is skipped.
                try {
                    c.setSoLinger(true, 0);
                } catch (SocketException closed) {
                    continue;
                }
                c.close();
            }
            clients.clear();
        }
    }
}
