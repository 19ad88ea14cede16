/*
 * Writes three DIME records into memory and reads them back with DimeReader: XML text, a record of
 * unknown length that writes a large random block, and a short last record. The tests check each
 * record's type and content, that closing the reader drains unread records, and that a suspended
 * Request leaves its content unread on exactly one close.
 */
package arc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;

public class DimeReaderTest
{
    /**
     * 150000 bytes filled from a fixed seed, so every run writes the same content.
     */
    private static final byte[] BIG = new byte[150000];

    static
    {
        new Random(7).nextBytes(BIG);
    }

    /**
     * Three records as DIME: the XML, one of unknown length (sent in chunks) and a short one.
     */
    private static byte[] message() throws Exception
    {
        // A length of -1 marks the size as unknown; `writeTo` is overridden to write the whole
        // block.
        StreamHandle unknownLength = new StreamHandle(1, "application/octet-stream", null, -1, 1)
        {
            @Override
            public void writeTo(OutputStream out, CopyProgress progress) throws java.io.IOException
            {
                out.write(BIG);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two booleans are true only on the first record and on the last record respectively.
        new StreamHandle(1, "text/xml", new ByteArrayStream("<request/>", "UTF-8")).writeDime(out, true, false, null);
        unknownLength.writeDime(out, false, false, null);
        new StreamHandle(1, null, new ByteArrayStream("end", "UTF-8")).writeDime(out, false, true, null);
        return out.toByteArray();
    }

    @Test
    public void recordsComeBackWithTheirTypesAndChunkedContent() throws Exception
    {
        DimeReader reader = new DimeReader(new DataInputStream(new ByteArrayInputStream(message())));
        StreamHandle xml = reader.nextRecord();
        assertEquals("text/xml", xml.mimeType());
        assertArrayEquals("<request/>".getBytes("UTF-8"), xml.open().readAllBytes());
        assertEquals(-1, reader.getPosition());
        assertArrayEquals(BIG, reader.nextRecord().open().readAllBytes());
        StreamHandle last = reader.nextRecord();
        // The record written with a null type reads back as "application/octet-stream".
        assertEquals("application/octet-stream", last.mimeType());
        assertArrayEquals("end".getBytes("UTF-8"), last.open().readAllBytes());
        assertEquals(0, reader.getPosition());
        assertFalse(reader.hasMore());
    }

    @Test
    public void closeDrainsTheRecordsNotRead() throws Exception
    {
        // Only the first record is read; `close` must consume the rest, leaving nothing available.
        ByteArrayInputStream in = new ByteArrayInputStream(message());
        DimeReader reader = new DimeReader(new DataInputStream(in));
        reader.nextRecord();
        reader.close();
        assertEquals(0, in.available());
        assertFalse(reader.hasMore());
    }

    @Test
    public void aSuspendedRequestSkipsOneCloseOnly() throws Exception
    {
        ByteArrayStream content = new ByteArrayStream("abc", "UTF-8");
        Request request = new Request();
        request.add(new StreamHandle(1, "text/plain", content));
        // After `suspend`, the next close leaves all 3 bytes unread, and only the following close
        // consumes them.
        request.suspend();
        request.close();
        assertEquals(3, content.remaining());
        request.close();
        assertEquals(0, content.remaining());
    }
}
