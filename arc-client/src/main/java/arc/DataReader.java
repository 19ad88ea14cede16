/*
 * Reads unsigned big-endian values from a data stream one byte at a time, masking each byte so its
 * sign bit is not extended.
 */
package arc;

import java.io.DataInputStream;
import java.io.IOException;

public class DataReader {

    public static int readUnsignedShort(DataInputStream in) throws IOException {
        // Bytes 0xFF 0xFF give 65535 rather than -1; the result fits an int because it never
        // exceeds 16 bits.
        return ((int) in.readByte() & 0xFF) << 8 | (int) in.readByte() & 0xFF;
    }

    public static long readUnsignedInt(DataInputStream in) throws IOException {
        // Returned as long so bytes 0xFF 0xFF 0xFF 0xFF give 4294967295 instead of a negative int.
        return ((long) in.readByte() & 0xFFL) << 24
                | ((long) in.readByte() & 0xFFL) << 16
                | ((long) in.readByte() & 0xFFL) << 8
                | (long) in.readByte() & 0xFFL;
    }
}
