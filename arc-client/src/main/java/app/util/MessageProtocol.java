package app.util;

import arc.Base64Util;
import arc.BoundedInputStream;
import arc.ByteCodec;
import arc.CancelCheck;
import arc.DimeReader;
import arc.RawWriter;
import arc.ResponseStream;
import arc.http.Http;
import arc.http.HttpRequest;
import arc.CopyProgress;
import arc.Request;
import arc.StreamHandle;
import arc.network.ExEOS;
import arc.network.ExIO;
import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Writes request messages and starts reading replies. The plain framing: each record is version 1
 * (1 byte), flags (1; bit 0 for mode 3), data length (8), count of records that follow (4), MIME
 * length (2), MIME (UTF-8), then the data; big-endian.
 */
public class MessageProtocol
{
    /**
     * Writes every record of the request in the plain framing. A failure of the connection
     * itself is an ExIO; the records' own failures (an abort, a content writer's) pass unchanged.
     */
    @SneakyThrows
    public static void send(Connection connection, Request request, CopyProgress progress) throws ExIO
    {
        // Every write goes through NetworkOutput, so a broken connection surfaces as ExIO rather
        // than a plain IOException.
        OutputStream out = new NetworkOutput(connection.getOutputStream(-1L));
        // The total count lets each header say how many records follow it.
        int count = request.size();
        int index = 0;
        for (Iterator it = request.iterator(); it.hasNext(); index++)
        {
            StreamHandle record = (StreamHandle)it.next();
            long length = record.length();
            byte[] data = null;
            // A negative length means unknown. The record is written to memory first, because the
            // header must carry the exact length before the data.
            if (length < 0)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                record.writeTo(buffer, progress);
                data = buffer.toByteArray();
                length = data.length;
            }
            // A null MIME type is sent as MIME length 0.
            String mime = record.mimeType() == null ? "" : record.mimeType();
            byte[] mimeBytes = mime.getBytes(StandardCharsets.UTF_8);
            // Sixteen bytes: version 1, flags 1, length 8, following count 4 and MIME length 2.
            byte[] header = new byte[16];
            int pos = ByteCodec.writeByte(header, 0, (byte)1);
            pos = ByteCodec.writeByte(header, pos, (byte)(record.mode() == 3 ? 1 : 0));
            pos = ByteCodec.writeLong(header, pos, length);
            // For three records the counts sent are 2, 1 and 0, so 0 marks the last record.
            pos = ByteCodec.writeInt(header, pos, count - index - 1);
            // Only the low 16 bits of the MIME byte length are sent.
            ByteCodec.writeShort(header, pos, (short)mimeBytes.length);
            out.write(header);
            out.write(mimeBytes);
            if (data != null)
            {
                out.write(data);
            }
            else
            {
                // A record of known length is streamed straight out, and its byte count is checked
                // against the announced length after writing.
                CountingOutput counted = new CountingOutput(out);
                record.writeTo(counted, progress);
                if (counted.count != length)
                    throw new IOException("Record " + (index + 1) + " of the request has " + counted.count
                            + " bytes, not the " + length + " announced.");
            }
        }
        // Flushed once, after every record has been written.
        out.flush();
    }

    /**
     * Starts reading a reply in the plain framing. Waits for its first byte, so a receive timeout
     * set on the connection applies here.
     */
    @SneakyThrows
    public static MessageReader receive(InputStream in) throws SocketTimeoutException
    {
        // Peeks one byte so an immediate end of stream shows as ExEOS before a reader is built. A
        // stream without mark support is not probed.
        if (in.markSupported())
        {
            in.mark(1);
            if (in.read() == -1)
                throw new ExEOS();
            // reset puts the peeked byte back for the reader.
            in.reset();
        }
        return new ResponseReader(in);
    }

    /**
     * Writes the request in the HTTP framing: one HTTP/1.1 POST to host:port whose body (chunked
     * transfer coding) is the request's records as DIME, MB on the first and ME on the last.
     * Through a proxy without TLS (level below 2) the request names the absolute URI and carries
     * the proxy's Basic credentials; over TLS the proxy only tunnels. The label, when given, is
     * sent as the Host. A failure of the connection itself is an ExIO.
     */
    @SneakyThrows
    public static void sendTls(String host, int port, int level, boolean viaProxy, String proxyUser,
            String proxyPassword, String label, Connection connection, Request request, CancelCheck sink,
            CopyProgress progress) throws ExIO
    {
        OutputStream out = new BufferedOutputStream(new NetworkOutput(connection.getOutputStream(-1L)), 8192);
        boolean proxied = viaProxy && level < 2;
        RawWriter head = new RawWriter(out);
        head.print("POST " + (proxied ? "http://" + host + ":" + port + "/" : "/") + " HTTP/1.1\r\n");
        head.print("Host: " + (label != null ? label : host + ":" + port) + "\r\n");
        // A null or empty user sends no Proxy-Authorization. A null password is sent as empty, so
        // user u encodes "u:".
        if (proxied && proxyUser != null && !proxyUser.isEmpty())
            head.print("Proxy-Authorization: Basic "
                    + Base64Util.encode(proxyUser + ":" + (proxyPassword != null ? proxyPassword : "")) + "\r\n");
        // The blank line ends the head, and the body then follows as chunks.
        head.print("Content-Type: application/dime\r\nTransfer-Encoding: chunked\r\n\r\n");
        HttpChunkedOutput chunks = new HttpChunkedOutput(out);
        // Small record writes are gathered into chunks of up to 8192 bytes. A single write of 8192
        // bytes or more passes through as its own chunk.
        OutputStream body = new BufferedOutputStream(chunks, 8192);
        int count = request.size();
        int index = 0;
        for (Iterator it = request.iterator(); it.hasNext(); index++)
            ((StreamHandle)it.next()).writeDime(body, index == 0, index == count - 1, progress);
        // body must be flushed before finish, or its buffered bytes would land after the
        // terminating chunk.
        body.flush();
        chunks.finish();
        head.send();
    }

    /**
     * Starts reading a reply in the HTTP framing: the response head, then a body of DIME records
     * read by arc.DimeReader. When the server closes the connection after the reply (or sends no
     * length), the reader is marked end of input. Waits for the head, so a receive timeout set on
     * the connection applies here.
     */
    @SneakyThrows
    public static MessageReader receiveTls(InputStream in) throws ExIO, SocketTimeoutException
    {
        HttpRequest head;
        try
        {
            head = arc.ResponseReader.readResponse(new ResponseStream(in));
        }
        catch (Throwable e)
        {
            // Stream failures become ExIO so the caller reconnects. Timeouts and the HTTP error
            // and proxy-authentication exceptions pass unchanged so they can be told apart.
            if (e instanceof IOException && !(e instanceof SocketTimeoutException) && !(e instanceof Http.ExError)
                    && !(e instanceof Http.ExProxyAuthenticationRequired))
                throw network((IOException)e);
            throw e;
        }
        if (head == null)
            throw new ExIO("The server closed the connection before replying.");
        long length = head.contentLength();
        // With a Content-Length, reading stops after that many bytes so the next reply is not
        // consumed. Without one, the body runs to the end of the stream.
        InputStream body = length < 0 ? in : new BoundedInputStream(in, length);
        MessageReader reader = new ReplyReader(new DimeReader(new DataInputStream(body)));
        // With no length the body ends only when the connection does, so that also counts as end
        // of input.
        reader.setEndOfInput(length < 0 || "close".equalsIgnoreCase(head.header("Connection")));
        return reader;
    }

    /**
     * A failure of the connection's stream as an ExIO, the sign for a reconnect.
     */
    private static ExIO network(IOException e)
    {
        // An ExIO is returned as it is, never wrapped twice.
        if (e instanceof ExIO)
            return (ExIO)e;
        // The new ExIO carries the original's toString as its message and keeps the original as
        // its cause.
        ExIO io = new ExIO(e.toString());
        io.initCause(e);
        return io;
    }

    /**
     * Turns a failure of the connection's stream into an ExIO, the sign for a reconnect.
     */
    private static class NetworkOutput extends FilterOutputStream
    {
        NetworkOutput(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws ExIO
        {
            try
            {
                out.write(b, off, len);
            }
            catch (IOException e)
            {
                throw network(e);
            }
        }

        @Override
        public void write(int b) throws ExIO
        {
            try
            {
                out.write(b);
            }
            catch (IOException e)
            {
                throw network(e);
            }
        }

        @Override
        public void flush() throws ExIO
        {
            try
            {
                out.flush();
            }
            catch (IOException e)
            {
                throw network(e);
            }
        }
    }

    /**
     * Writes what it is given as HTTP/1.1 chunks, one per write; finish writes the last chunk.
     * Flushing is left to the caller, once the message is complete.
     */
    private static class HttpChunkedOutput extends FilterOutputStream
    {
        HttpChunkedOutput(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // A zero-length write is skipped, because a chunk of size 0 would end the body early.
            if (len == 0)
                return;
            // The size is written in hex, so 300 bytes are preceded by "12c\r\n".
            out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b, off, len);
            out.write(CRLF);
        }

        @Override
        public void write(int b) throws IOException
        {
            // A single byte becomes its own chunk, "1\r\n" followed by the byte and CRLF.
            write(new byte[] { (byte)b }, 0, 1);
        }

        /**
         * Does nothing, so flushing the buffer above only turns its bytes into a chunk and does
         * not push the connection's stream.
         */
        @Override
        public void flush()
        {
        }

        void finish() throws IOException
        {
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }

        private static final byte[] CRLF = { '\r', '\n' };
    }

    /**
     * Counts the bytes a record writes.
     */
    private static class CountingOutput extends FilterOutputStream
    {
        long count;

        CountingOutput(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            // Counted only after the write returns, so a failed write adds nothing.
            count += len;
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            count++;
        }

        /**
         * flush and close do nothing, so a record cannot flush or close the connection's stream in
         * the middle of a request.
         */
        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    }
}
