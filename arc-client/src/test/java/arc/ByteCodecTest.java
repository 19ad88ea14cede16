/*
 * Checks that ByteCodec writes byte, short, int and long big-endian at running offsets, each write
 * returning the next offset, and that the reads at those offsets return the same values.
 */
package arc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteCodecTest {

    @Test
    public void valuesRoundTripBigEndianAtTheirOffsets() {
        // 1 + 2 + 4 + 8 = 15 bytes, so the final offset equals the array length.
        byte[] b = new byte[15];
        int off = ByteCodec.writeByte(b, 0, (byte) 7);
        off = ByteCodec.writeShort(b, off, (short) 0xABCD);
        off = ByteCodec.writeInt(b, off, 0x01020304L);
        off = ByteCodec.writeLong(b, off, 0x0102030405060708L);
        assertEquals(15, off);
        // The int starts at offset 3, and its high byte 0x01 comes first, which shows big-endian
        // order.
        assertEquals(0x01, b[3]);
        assertEquals(7, ByteCodec.readByte(b, 0));
        assertEquals((short) 0xABCD, ByteCodec.readShort(b, 1));
        assertEquals(0x01020304, ByteCodec.readInt(b, 3));
        assertEquals(0x0102030405060708L, ByteCodec.readLong(b, 7));
    }
}
