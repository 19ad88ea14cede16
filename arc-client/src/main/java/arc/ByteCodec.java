/*
 * Static helpers that pack and unpack primitive values into a byte array in big-endian order, most
 * significant byte first. Each write method stores its value starting at the given offset and
 * returns the offset just past the bytes written, so calls can be chained to lay out a record
 * field by field. Each read method decodes from the given offset without reporting how far it
 * read, so the caller must advance the offset by the field width (1, 2, 4 or 8 bytes) itself.
 */
package arc;

import java.nio.charset.Charset;

public class ByteCodec {

    private static final Charset utf8Charset = Charset.forName("UTF-8");
    
    public static int writeBoolean(byte[] b, int offset, boolean v) {
        // True is stored as 1 and false as 0, taking one byte.
        b[offset++] = v ? (byte) 1 : (byte) 0;
        return offset;
    }
    
    public static int writeByte(byte[] b, int offset, byte v) {
        b[offset++] = v;
        return offset;
    }
    
    public static byte readByte(byte[] b, int offset) {
        return b[offset];
    }

    public static int writeShort(byte[] b, int offset, short v) {
        // For 0x1234 this stores 0x12 then 0x34 and returns offset + 2.
        b[offset++] = (byte) ((v >> 8) & 0xFF);
        b[offset++] = (byte) (v & 0xFF);
        return offset;
    }

    public static short readShort(byte[] b, int offset) {
        // Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend;
        // bytes 0xFF 0xFE decode to (short) 0xFFFE, which is -2.
        return (short) ((((int) b[offset++] & 0xFF) << 8) | (((int) b[offset] & 0xFF)));
    }

    /**
     * The value is a long but only its low 32 bits are written; higher bits are dropped.
     */
    public static int writeInt(byte[] b, int offset, long v) {
        b[offset++] = (byte) ((v >> 24) & 0xFF);
        b[offset++] = (byte) ((v >> 16) & 0xFF);
        b[offset++] = (byte) ((v >> 8) & 0xFF);
        b[offset++] = (byte) (v & 0xFF);
        return offset;
    }

    public static int readInt(byte[] b, int offset) {
        // Four bytes are combined into a signed int, so 0xFF 0xFF 0xFF 0xFE gives -2; values above
        // 0x7FFFFFFF written by writeInt come back negative.
        return (((int) b[offset++] & 0xFF) << 24) | (((int) b[offset++] & 0xFF) << 16)
                | (((int) b[offset++] & 0xFF) << 8) | (((int) b[offset] & 0xFF));
    }

    public static int writeLong(byte[] b, int offset, long v) {
        b[offset++] = (byte) (((v >> 56) & 0xFF));
        b[offset++] = (byte) (((v >> 48) & 0xFF));
        b[offset++] = (byte) (((v >> 40) & 0xFF));
        b[offset++] = (byte) (((v >> 32) & 0xFF));
        b[offset++] = (byte) (((v >> 24) & 0xFF));
        b[offset++] = (byte) (((v >> 16) & 0xFF));
        b[offset++] = (byte) (((v >> 8) & 0xFF));
        b[offset++] = (byte) ((v & 0xFF));
        return offset;
    }

    public static long readLong(byte[] b, int offset) {
        // Each byte is widened to long before the mask and shift; shifting an int by 32 or more
        // would wrap the shift distance and corrupt the upper bytes.
        return (((long) b[offset++] & 0xFF) << 56) | (((long) b[offset++] & 0xFF) << 48)
                | (((long) b[offset++] & 0xFF) << 40) | (((long) b[offset++] & 0xFF) << 32)
                | (((long) b[offset++] & 0xFF) << 24) | (((long) b[offset++] & 0xFF) << 16)
                | (((long) b[offset++] & 0xFF) << 8) | (((long) b[offset] & 0xFF));
    }
    
}
