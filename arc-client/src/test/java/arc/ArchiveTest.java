/*
 * Writes archives with ArchiveWriter and walks them back with EntryHeaderReader. Each block is
 * read the same way: the reader parses a marker long and an int, `detachStream` hands over the
 * body for a DataInputStream, and `readHeaderIfNeeded` moves on to the next marker. The byte
 * offsets of the archive header and of each entry are recomputed by hand and checked against the
 * index block. Other tests cover a stream archive's checks on entry sizes, seeking through
 * BoundedInputStream, and a header that is cut short.
 */
package arc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive format, written by ArchiveWriter and read back with EntryHeaderReader.
 */
public class ArchiveTest {

    /**
     * Marker values that `getHeaderLong` returns for the archive header, an entry, an entry
     * trailer, the index and the index end; the tests only compare against them.
     */
    static final long ARCHIVE = 0x789ed1af10ffL, ENTRY = 0xff00ff00ff00L, TRAILER = 0xff00ff00ff01L,
            INDEX = 0xff00ff00ff02L, INDEX_END = 0xff00ff00ff03L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A length of -1 reads back as null, which is how the null owner of "two.bin" comes back;
     * otherwise exactly `length` bytes are decoded as UTF-8.
     */
    static String string(DataInputStream in, int length) throws IOException {
        if (length == -1) return null;
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    /**
     * Length-prefixed form: DataInputStream reads a big-endian 4-byte count, then that many bytes.
     */
    static String string(DataInputStream in) throws IOException {
        return string(in, in.readInt());
    }

    @Test
    public void entriesOfKnownAndUnknownSizeRoundTripWithTheirIndex() throws Exception {
        File src = tmp.newFile("one.txt");
        Files.write(src.toPath(), "first entry".getBytes());
        File file = tmp.newFile("a.arc");

        FileOutputStream fout = new FileOutputStream(file);
        // The 3 and "pack" given here are read back from the archive header below, and an index
        // block is expected after the entries.
        ArchiveWriter w = new ArchiveWriter(fout, 3, "pack", true);
        try (FileStream in = new FileStream(src)) {
            w.add("gzip", "dir/one.txt", in);
        }
        // A plain input stream has no size, so the entry's size is patched when it closes.
        w.add(null, "two.bin", new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The index block and the end marker checked below come after the entries, so reading
        // starts only after this call.
        w.finish();

        FileInputStream fin = new FileInputStream(file);
        EntryHeaderReader reader = new EntryHeaderReader(fin);
        assertTrue(reader.hasHeader());
        assertEquals(ARCHIVE, reader.getHeaderLong());
        assertEquals(2, reader.getHeaderInt());
        // The detached stream carries the rest of the archive header: date, name, the int and the
        // index pointer.
        DataInputStream in = new DataInputStream(reader.detachStream());
        String date = string(in);
        // Two-digit day, three-letter month, four-digit year, time, and a signed four-digit zone
        // offset.
        assertTrue(date, date.matches("\\d\\d-[A-Z][a-z]{2}-\\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
        assertEquals("pack", string(in));
        assertEquals(3, in.readInt());
        // Kept to compare with the offset where the entries end, which is where the index starts.
        long indexPointer = in.readLong();

        List<Long> starts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        // Offset of the first entry: header marker 8, header int 4, date length 4 plus its chars
        // (ASCII, so chars equal bytes), "pack" length 4 plus 4 bytes, the int 4, and the pointer
        // 8. With a 26-char date this gives 62.
        long position = 8 + 4 + 4 + date.length() + 4 + 4 + 4 + 8;
        reader.readHeaderIfNeeded();
        // Loops over entry blocks and stops at the first marker that is not ENTRY, which here is
        // the index.
        while (reader.getHeaderLong() == ENTRY) {
            starts.add(position);
            in = new DataInputStream(reader.detachStream());
            // The entry header's int is the name's byte length, so the name has no prefix of its
            // own.
            names.add(string(in, reader.getHeaderInt()));
            owners.add(string(in));
            assertFalse(in.readBoolean());
            // Size of the data as stored. For "two.bin" this is the size patched in after the
            // entry closed, so 3.
            byte[] data = new byte[(int) in.readLong()];
            in.readFully(data);
            contents.add(new String(data, "ISO-8859-1"));
            assertEquals(TRAILER, in.readLong());
            // The trailer records where the entry's data began. Adding the data length and the 16
            // trailer bytes (marker and this long) gives the next entry's start.
            long dataStart = in.readLong();
            position = dataStart + data.length + 16;
            reader.readHeaderIfNeeded();
        }
        assertEquals(List.of("dir/one.txt", "two.bin"), names);
        // `Arrays.asList` is used because `List.of` rejects the null owner.
        assertEquals(java.util.Arrays.asList("gzip", null), owners);
        assertEquals(List.of("first entry", "\1\2\3"), contents);

        // The index block lists where each entry starts, and the header points at it.
        assertEquals(INDEX, reader.getHeaderLong());
        // After the loop, `position` is the offset just past the last entry, which is where the
        // header's pointer must point.
        assertEquals(position, indexPointer);
        in = new DataInputStream(reader.detachStream());
        assertEquals(-1L, in.readLong());
        assertEquals(2, in.readInt());
        // The index lists entry start offsets in write order.
        assertEquals(starts, List.of(in.readLong(), in.readLong()));
        assertEquals(INDEX_END, in.readLong());

        reader.readHeaderIfNeeded();
        assertTrue(reader.isEndMarker());
        // Nothing may follow the end marker.
        assertEquals(0, reader.remainingBytes());
        reader.closeInput();
    }

    @Test
    public void aStreamArchiveNeedsKnownSizesAndExactCounts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The final false asks for an archive with no index, which is written straight to a plain
        // stream.
        ArchiveStream s = StreamFactory.newStream(bytes, 1024, "application/arc-archive", false);
        try {
            // A plain input stream gives no size, and this kind of archive cannot patch a size in
            // later, so the entry is refused.
            s.add(null, "unknown", new ByteArrayInputStream(new byte[4]));
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("only supports entries of a known size"));
        }
        // Declares 5 bytes and writes only 4, so closing the entry fails and reports both counts.
        s.startEntry(null, "short", 5);
        s.getOutputStream().write(new byte[4]);
        try {
            s.closeEntry();
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Expected 5 byte(s), 4 byte(s) written"));
        }

        try {
            // Asking for an index (true) over a ByteArrayOutputStream fails because that output
            // cannot seek.
            StreamFactory.newStream(bytes, 1024, true);
            fail("an index needs a seekable output");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("Random access archive requested"));
        }
    }

    @Test
    public void boundedStreamsSeekOverASeekableStream() throws Exception {
        File f = tmp.newFile("seek.bin");
        Files.write(f.toPath(), "0123456789".getBytes());
        try (FileStream in = new FileStream(f)) {
            // A bound of -1 means no limit: seeking to 4 lands on the byte '4' of "0123456789".
            BoundedInputStream unknown = new BoundedInputStream(in, -1);
            assertEquals(4, unknown.seek(4));
            assertEquals('4', unknown.read());
            BoundedInputStream known = new BoundedInputStream(in, 5);
            // With a limit of 5, seeking to 5 reaches the bound, so the next read reports end of
            // stream.
            assertEquals(5, known.seek(5));
            assertEquals(-1, known.read());
        }
    }

    @Test
    public void hasHeaderWaitsForAWholeHeader() throws Exception {
        // 11 bytes is one short of the 12 bytes of a whole header (8-byte marker and 4-byte int).
        InputStream partial = new ByteArrayInputStream(new byte[11]);
        EntryHeaderReader reader = new EntryHeaderReader(partial);
        assertFalse(reader.hasHeader());
        // The short input does not count as bytes left over.
        assertEquals(0, reader.remainingBytes());
    }
}
