package arc.message;

import arc.ByteCodec;
import arc.DataReader;
import arc.network.ExIO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A DIME record. Each chunk starts with a 12-byte header: version (5 bits, 1), MB, ME and CF
 * flags, the type format (4 bits), the lengths of the options, id and type (16 bits each) and of
 * the data (32 bits); options, id, type and data follow, each padded to a multiple of 4 bytes. A
 * record of unknown length goes as chunks: CF set on all but the last, the type only on the
 * first, later chunks with type format UNCHANGED.
 */
public class DimeRecord {

    /** The bytes do not follow the DIME format. */
    public static class ExInvalidDIMEFormat extends Exception {
        public ExInvalidDIMEFormat(String message) {
            super(message);
        }
    }

    public static final int VERSION = 1;

    public static final int TYPE_UNCHANGED = 0;
    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_URI = 2;
    public static final int TYPE_UNKNOWN = 3;
    public static final int TYPE_NONE = 4;

    /**
     * The flags are the low 3 bits of the first byte and the version its top 5. E.g. version 1
     * with MB and ME gives 0x0E.
     */
    private static final int FLAG_MB = 0x04;
    private static final int FLAG_ME = 0x02;
    private static final int FLAG_CF = 0x01;

    private final DataInputStream in;
    private final boolean messageBegin;
    private final int typeFormat;
    private final String type;
    private final long dataLength;

    private boolean messageEnd;
    private boolean chunked;
    private long chunkRemaining;
    private int chunkPadding;
    private int typeLength;

    /**
     * Reads the record's (first chunk's) header; the data is then read with read.
     */
    public DimeRecord(DataInputStream in) throws IOException {
        this.in = in;
        // Order matters: readHeader leaves the stream at the type field and sets typeLength, which
        // the next read uses, and chunked must be known before dataLength is set.
        int flags = readHeader();
        this.messageBegin = (flags & FLAG_MB) != 0;
        this.typeFormat = flags >>> 8;
        this.type = readField(typeLength);
        this.dataLength = chunked ? -1 : chunkRemaining;
    }

    /**
     * Reads a chunk header up to the type field; returns the flags with the type format in bits
     * 8-11.
     */
    private int readHeader() throws IOException {
        int b0 = in.readUnsignedByte();
        int version = b0 >>> 3;
        if (version != VERSION) {
            throw new ExIO("Unsupported DIME version " + version + ".");
        }
        int format = in.readUnsignedByte() >>> 4;
        int optionsLength = DataReader.readUnsignedShort(in);
        int idLength = DataReader.readUnsignedShort(in);
        typeLength = DataReader.readUnsignedShort(in);
        long length = DataReader.readUnsignedInt(in);
        // Options and id are read and dropped so the stream reaches the type field.
        readField(optionsLength);
        readField(idLength);
        messageEnd = (b0 & FLAG_ME) != 0;
        chunked = (b0 & FLAG_CF) != 0;
        chunkRemaining = length;
        chunkPadding = padding(length);
        return (format << 8) | (b0 & 0x07);
    }

    private String readField(int length) throws IOException {
        // Reads the padding too so the stream stays on a 4-byte boundary; e.g. a 5-byte field
        // reads 8 bytes and decodes 5.
        byte[] b = new byte[length + padding(length)];
        in.readFully(b);
        return new String(b, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Moves past the padding of a finished chunk and, if more chunks follow, reads the next
     * chunk's header. Returns false at the end of the record.
     */
    private boolean nextChunk() throws IOException {
        if (chunkPadding > 0) {
            in.skipNBytes(chunkPadding);
            chunkPadding = 0;
        }
        // Loops so zero-length middle chunks are passed over. A later chunk must have type format
        // UNCHANGED and no MB; its type is read and dropped.
        while (chunked && chunkRemaining == 0) {
            int flags = readHeader();
            if ((flags >>> 8) != TYPE_UNCHANGED || (flags & FLAG_MB) != 0) {
                throw new ExIO("A DIME chunk must continue its record unchanged.");
            }
            readField(typeLength);
        }
        // False once the last chunk (CF clear) has no data left.
        return chunkRemaining > 0;
    }

    public boolean isMessageBegin() {
        return messageBegin;
    }

    /**
     * Whether this is the last record of the message; for a chunked record known once its last
     * chunk has been reached.
     */
    public boolean isMessageEnd() {
        return messageEnd;
    }

    public int typeFormat() {
        return typeFormat;
    }

    public String type() {
        return type;
    }

    /**
     * The length of the data, or -1 for a chunked record.
     */
    public long dataLength() {
        return dataLength;
    }

    /**
     * The data left to read, or -1 while further chunks may follow.
     */
    public long remainingDataLength() {
        return chunked ? -1 : chunkRemaining;
    }

    public int read() throws IOException {
        if (chunkRemaining == 0 && !nextChunk()) {
            return -1;
        }
        int b = in.read();
        // The stream ending inside a chunk is an error, not the record's end.
        if (b == -1) {
            throw new ExIO("The DIME record ended early.");
        }
        chunkRemaining--;
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (chunkRemaining == 0 && !nextChunk()) {
            return -1;
        }
        // Capped at the chunk's remainder so the read never runs into padding or the next header.
        int n = in.read(buf, off, (int) Math.min(len, chunkRemaining));
        if (n == -1) {
            throw new ExIO("The DIME record ended early.");
        }
        chunkRemaining -= n;
        return n;
    }

    /**
     * Reads and drops the rest of the record, leaving the stream at the next record.
     */
    public void discard() throws IOException {
        do {
            // skipNBytes throws EOFException if the stream ends first.
            in.skipNBytes(chunkRemaining);
            chunkRemaining = 0;
        } while (nextChunk());
    }

    private static int padding(long length) {
        // Bytes up to the next multiple of 4: 5 gives 3, 8 gives 0.
        return (int) ((4 - (length & 3)) & 3);
    }

    /**
     * Writes one chunk header with its type (padded); the data and its padding follow.
     */
    static void writeHeader(OutputStream out, boolean begin, boolean end, boolean chunk, int typeFormat,
            String type, long length) throws IOException {
        byte[] t = type == null ? new byte[0] : type.getBytes(StandardCharsets.UTF_8);
        // The options and id lengths stay 0, so none are written; e.g. a 6-byte type makes a
        // 20-byte header.
        byte[] h = new byte[12 + t.length + padding(t.length)];
        h[0] = (byte) ((VERSION << 3) | (begin ? FLAG_MB : 0) | (end ? FLAG_ME : 0) | (chunk ? FLAG_CF : 0));
        h[1] = (byte) (typeFormat << 4);
        ByteCodec.writeShort(h, 6, (short) t.length);
        ByteCodec.writeInt(h, 8, length);
        System.arraycopy(t, 0, h, 12, t.length);
        out.write(h);
    }

    /**
     * Writes one record: what is written to it becomes the record's data. With a known length
     * the data goes as one chunk and must have that length; with length -1 it is sent in chunks
     * of a buffer's size. finish ends the record.
     */
    public static class Writer extends OutputStream {

        private static final int CHUNK = 65536;

        private final OutputStream out;
        private final boolean begin;
        private final boolean end;
        private final int typeFormat;
        private final String type;
        private final long length;
        private long written;
        private byte[] buffer;
        private int buffered;
        private boolean firstChunk = true;

        public Writer(OutputStream out, boolean begin, boolean end, int typeFormat, String type, long length)
                throws IOException {
            this.out = out;
            this.begin = begin;
            this.end = end;
            this.typeFormat = typeFormat;
            this.type = type;
            this.length = length;
            if (length >= 0) {
                writeHeader(out, begin, end, false, typeFormat, type, length);
            } else {
                // Chunked: data is held until the buffer is full, so the last chunk can be written
                // with CF clear.
                buffer = new byte[CHUNK];
            }
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (buffer == null) {
                // Fails before writing any of the bytes that would go past the length.
                if (written + len > length) {
                    throw new ExIO("More data than the record's length " + length + ".");
                }
                out.write(b, off, len);
                written += len;
                return;
            }
            while (len > 0) {
                // A full buffer goes out only when more data arrives. E.g. 65537 bytes make a
                // 65536-byte chunk with CF set, and finish writes a last 1-byte chunk.
                if (buffered == buffer.length) {
                    writeChunk(true);
                }
                int n = Math.min(len, buffer.length - buffered);
                System.arraycopy(b, off, buffer, buffered, n);
                buffered += n;
                off += n;
                len -= n;
            }
        }

        private void writeChunk(boolean more) throws IOException {
            // MB goes only on the first chunk and ME only on the last; later chunks carry no type
            // and format UNCHANGED.
            writeHeader(out, begin && firstChunk, end && !more, more, firstChunk ? typeFormat : TYPE_UNCHANGED,
                    firstChunk ? type : null, buffered);
            out.write(buffer, 0, buffered);
            out.write(new byte[padding(buffered)]);
            firstChunk = false;
            buffered = 0;
        }

        /**
         * Ends the record: pads the data, or writes the last chunk. Does not close the stream.
         */
        public void finish() throws IOException {
            if (buffer == null) {
                if (written != length) {
                    throw new ExIO("The record's data has " + written + " bytes, not " + length + ".");
                }
                out.write(new byte[padding(length)]);
            } else {
                // Always writes a last chunk with CF clear, possibly empty.
                writeChunk(false);
            }
        }
    }
}
