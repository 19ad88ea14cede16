/*
 * Tests for the copy helpers: file and stream copies with progress reporting and sync, aborting
 * mid-copy, copying a file tree under a destination prefix, copies with configured chunking,
 * streams that copy themselves, length checks on short input, an output filter that reports a
 * transfer's start and end, and length-framed record streams. Each test writes its inputs under
 * the temporary folder through file(). Events records the begin and end calls a transfer makes and
 * adds up the bytes it reports.
 */
package arc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.ChunkedInputStream;
import app.util.SizedInputSource;
import app.util.StreamCopy;
import arc.exception.AbortedException;
import arc.network.ExEOS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copying streams and files with progress, abort and sync.
 */
public class StreamCopyTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the calls a transfer makes on its CancelCheck. */
    static class Events implements CancelCheck {
        /**
         * Only begin and end are logged here; transferred adds only to bytes, so a test's check on
         * calls does not depend on how the copy splits the data into chunks.
         */
        final List<String> calls = new ArrayList<>();
        long bytes;

        /**
         * Never cancels, so any transfer watched by Events runs to the end.
         */
        public boolean isCancelled() { return false; }
        public void begin(int pos, long count) { calls.add("begin " + count); }
        public void transferred(long count) { bytes += count; }
        public void end(int pos) { calls.add("end"); }
    }

    /**
     * The generator is seeded with n, so each length always yields the same bytes and a failure
     * can be reproduced.
     */
    static byte[] data(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * mkdirs lets names with folders, such as "root/sub/b.txt", be written before their parent
     * exists.
     */
    File file(String name, byte[] content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void copiesAFileWithProgressAndSync() throws Exception {
        byte[] content = data(300_000);
        File src = file("src.bin", content);
        File dst = new File(tmp.getRoot(), "dst.bin");
        Events events = new Events();

        // The asserts below expect exactly one begin carrying the full count of 300000, one end,
        // and progress totals that add up to the content length.
        long n = StreamCopier.copyToFile(new ThrottledInput(events, new FileStream(src), true), dst,
                content.length, SyncMode.META_AND_DATA);

        assertEquals(content.length, n);
        assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
        assertEquals(Arrays.asList("begin 300000", "end"), events.calls);
        assertEquals(content.length, events.bytes);
    }

    @Test
    public void abortStopsTheCopyBetweenChunks() throws Exception {
        File src = file("big.bin", data(2_500_000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array, because the anonymous class below cannot assign a captured local.
        int[] checks = {0};
        CopyProgress abortOnSecondCheck = new CopyProgress() {
            public long getCheckInterval() { return 0; }
            // The first call gives false (1 > 1 is false) and every later call gives true; the
            // catch then expects exactly 1 MiB written, which is the one chunk copied before the
            // abort.
            public boolean isAborted() { return ++checks[0] > 1; }
        };
        try (FileStream in = new FileStream(src)) {
            StreamCopier.copyWithProgress(in, out, abortOnSecondCheck);
            fail("copy was not aborted");
        } catch (AbortedException expected) {
            // Only the first 1 MiB chunk got through.
            assertEquals(1024 * 1024, out.size());
        }
    }

    @Test
    public void fileCopierCopiesTheTreeUnderThePrefix() throws Exception {
        File root = tmp.newFolder("root");
        File a = file("root/a.txt", "a".getBytes());
        File b = file("root/sub/b.txt", "bb".getBytes());
        File outside = file("other/c.txt", "ccc".getBytes());
        File dest = new File(tmp.getRoot(), "dest");

        FileCopier copier = new FileCopier();
        // The prefix has no trailing separator: the copy of "c.txt" from outside the root is
        // expected at dest's path with "c.txt" appended, which is a sibling file named
        // "destc.txt".
        copier.prefix = dest.getPath();
        copier.copyFiles(root, Arrays.asList(a, b, outside));

        assertEquals("a", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
        assertEquals("bb", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath())));
        // A file outside the root is joined to the prefix by its bare name.
        assertEquals("ccc", new String(Files.readAllBytes(new File(dest.getPath() + "c.txt").toPath())));
    }

    @Test
    public void overlappedCopyOfBothRenderingsKeepsTheBytesAndReportsWriteFailures() throws Exception {
        byte[] content = data(3_000_000);
        CopyOptions options = new CopyOptions();
        // With a 64 KiB maxChunk, 3,000,000 bytes take 46 chunks, so each copy below must join
        // many chunks back together in order.
        options.threshold = 0;
        options.maxChunk = 64 * 1024;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(content.length, StreamCopier.copy(new ByteArrayInputStream(content), out, content.length, options));
        assertArrayEquals(content, out.toByteArray());

        out.reset();
        assertEquals(content.length, StreamCopy.copyConfigured(new ByteArrayInputStream(content), out, content.length, options));
        assertArrayEquals(content, out.toByteArray());

        // Every write throws, and the test requires this IOException, with its message, to reach
        // the caller of copy.
        OutputStream failing = new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("disk full"); }
        };
        try {
            StreamCopier.copy(new ByteArrayInputStream(content), failing, content.length, options);
            fail("write failure was lost");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("disk full"));
        }
    }

    /** An input that copies itself whole. */
    static class SelfCopying extends ByteArrayInputStream implements SelfCopyingStream {
        SelfCopying(String s) { super(s.getBytes()); }
        /**
         * transferTo writes everything the stream has left, so with no length given the whole
         * "abcdef" is copied.
         */
        public long copyTo(OutputStream out) throws IOException { return transferTo(out); }
    }

    @Test
    public void aGivenLengthBoundsTheCopyOfAStreamThatCopiesItself() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both copies are limited to 4 bytes and append to the same buffer, which gives
        // "abcdabcd".
        assertEquals(4, StreamCopy.copy(new SelfCopying("abcdef"), out, 4));
        assertEquals(4, StreamCopier.copy(new SelfCopying("abcdef"), out, 4));
        assertEquals("abcdabcd", out.toString());
        // Of unknown length, it copies itself whole.
        out.reset();
        assertEquals(6, StreamCopy.copy(new SelfCopying("abcdef"), out));
        assertEquals("abcdef", out.toString());
    }

    @Test
    public void shortInputIsAnErrorOnlyWhenTheLengthIsKnown() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The stated length of 20 exceeds the 10 bytes available, so the copy must fail with
            // an EOFException and not stop quietly.
            StreamCopier.copy(new ByteArrayInputStream(new byte[10]), out, 20);
            fail();
        } catch (EOFException expected) {
        }

        try {
            // A limit of 4 over a 2-byte source makes the shortfall an error whose message names
            // the expected total.
            StreamCopier.copy(new BoundedInputStream(new ByteArrayInputStream("ab".getBytes()), 4), out);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("Expected to read a total of 4 byte(s)"));
        }

        // A bounded stream of unknown size passes everything through.
        out.reset();
        // A limit of -1 means the size is unknown; remaining reports that -1 as it is.
        BoundedInputStream unknown = new BoundedInputStream(new ByteArrayInputStream("abcdef".getBytes()), -1);
        assertEquals(-1, unknown.remaining());
        StreamCopier.copy(unknown, out);
        assertEquals("abcdef", out.toString());

        // A known limit stops the copy at the limit.
        out.reset();
        StreamCopier.copy(new BoundedInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4), out);
        assertEquals("abcd", out.toString());
    }

    @Test
    public void outputFilterBracketsATransferAndFinishesSafely() throws Exception {
        Events events = new Events();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The filter expects 5 bytes; it gets them in a write of 3 and then a write of 2.
        ThrottledOutput filter = new ThrottledOutput(events, out, 5, true);
        filter.write(new byte[3], 0, 3);
        filter.write(new byte[2], 0, 2);
        // The transfer ends with its last byte, before any drain.
        assertEquals(Arrays.asList("begin 5", "end"), events.calls);
        filter.drain();
        assertEquals(Arrays.asList("begin 5", "end"), events.calls);
        assertEquals(5, events.bytes);

        // A transfer that never began is not ended, and finishing without a sink is harmless.
        events.calls.clear();
        // setThrottle sets up a new expected transfer; draining before any byte is written must
        // log nothing.
        filter.setThrottle(events, 5, true);
        filter.drain();
        assertEquals(Arrays.asList(), events.calls);
        new ThrottledOutput(out).drain();

        // A transfer cut short is ended by drain.
        filter.setThrottle(events, 5, true);
        // Only 1 of the 5 expected bytes is written, so the end entry can come only from drain.
        filter.write(1);
        filter.drain();
        assertEquals(Arrays.asList("begin 5", "end"), events.calls);
    }

    @Test
    public void recordStreamsReadChunksAndStopAtTheirEnd() throws Exception {
        // Each record is a 4-byte big-endian length from writeInt followed by its bytes: "abc"
        // (3), "de" (2), then a length of 0 that ends the series, followed by "next".
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        d.writeInt(3);
        d.write("abc".getBytes());
        d.writeInt(2);
        d.write("de".getBytes());
        d.writeInt(0);
        d.write("next".getBytes());
        ByteArrayInputStream shared = new ByteArrayInputStream(raw.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading stops at the zero-length record, so the copy gets "abcde" and "next" is left
        // unread in shared.
        StreamCopier.copy(new ChunkedInputStream(shared), out);
        assertEquals("abcde", out.toString());

        // Closing a sized record reads past its rest but leaves the shared stream open.
        SizedInputSource record = new SizedInputSource(shared, 2);
        assertEquals('n', record.read());
        record.close();
        assertEquals('x', shared.read());

        try {
            // The header claims 9 bytes but only 1 follows, so reading the record must fail with
            // ExEOS.
            StreamCopier.copy(new ChunkedInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0, 9, 1})), out);
            fail();
        } catch (ExEOS expected) {
        }
    }
}
