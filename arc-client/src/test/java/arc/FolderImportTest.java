/*
 * Imports the fixture's folder, plus b.txt, into the stub server through AssetCompiler and
 * FileSystemCompiler, then checks the store's assets and tasks. Cases cover re-import of only
 * changed files, a forced asset name, a term's own namespace, the CompilerTask path, and removal
 * of an empty collection. Others cover errors from the compile's end callback, waiting for a
 * recently modified file, and a retry after the server drops the connection.
 */
package arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.CompilerTask;
import app.util.Construct;
import app.util.Spec;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stub.Store;

/**
 * A local folder imported as assets, against the server stand-in.
 */
public class FolderImportTest extends ImportFixture {

    /**
     * Runs after the fixture's own setup, giving three settled files: a.txt, b.txt and sub/c.txt.
     */
    @Before
    public void writeThird() throws IOException {
        write("b.txt", "bravo");
    }

    /**
     * Compiles the whole folder under a root node with one FileTerm, and returns the count of
     * files imported.
     */
    private long ingest(AssetOptions options) throws Exception {
        FileSystemCompiler fsc = new FileSystemCompiler(root, node(new FileTerm("all")), 1);
        return new AssetCompiler(fsc, options).ingest(connection());
    }

    @Test
    public void importsAllThenNothingThenOnlyTheChangedFile() throws Exception {
        assertEquals(3L, ingest(options("/proj")));
        assertEquals("alpha", content("/proj/in/a.txt"));
        assertEquals("charlie", content("/proj/in/sub/c.txt"));
        Store.Task task = stub.store.tasks().get(0);
        assertEquals("import", task.name);
        assertTrue(task.ended);
        assertEquals(3, task.completed);

        // Nothing changed, so the second run imports no files.
        assertEquals(0L, ingest(options("/proj")));

        write("b.txt", "BRAVO");   // same length: only the checksum tells
        assertEquals(1L, ingest(options("/proj")));
        assertEquals("BRAVO", content("/proj/in/b.txt"));
        // The changed file updates its existing asset rather than adding a fourth.
        assertEquals(3, stub.store.assets().size());
    }

    @Test
    public void aChangedFileUnderAForcedNameUpdatesItsOwnAsset() throws Exception {
        // A pre-existing asset that shares the forced name but sits at the namespace root; it must
        // stay untouched.
        stub.store.createNamespace("/forced", true);
        stub.store.createAsset("/forced", "renamed.txt").content = "other".getBytes(StandardCharsets.UTF_8);
        for (String text : new String[] { "charlie", "CHARLIE" }) {
            write("sub/c.txt", text);
            AssetOptions options = options("/forced");
            options.setName("renamed.txt");
            // The compiler is rooted at "sub", so assets land under "/forced/sub" with the forced
            // name. The second pass changes the content and must update that same asset.
            FileSystemCompiler fsc = new FileSystemCompiler(new File(root, "sub"), node(new FileTerm("all")), 1);
            assertEquals(1L, (long) new AssetCompiler(fsc, options).ingest(connection()));
            assertEquals(text, content("/forced/sub/renamed.txt"));
        }
        assertEquals("other", content("/forced/renamed.txt"));
        // Only the pre-existing asset and the one updated asset remain.
        assertEquals(2, stub.store.assets().size());
    }

    @Test
    public void aTermsNamespaceTakesItsFiles() throws Exception {
        FileTerm term = new FileTerm("elsewhere");
        // The term's namespace wins over the options' "/proj", so files land under "/other".
        term.setNamespace("/other", null);
        FileSystemCompiler fsc = new FileSystemCompiler(root, node(term), 1);
        assertEquals(3L, (long) new AssetCompiler(fsc, options("/proj")).ingest(connection()));
        assertEquals("alpha", content("/other/in/a.txt"));
    }

    @Test
    public void compilerTaskImportsThroughTheAppNames() throws Exception {
        FileSystemCompiler fsc = new FileSystemCompiler(root, node(new Construct("all")), 2);
        // The app-level task wraps the options in a Spec and returns the count as a Long.
        CompilerTask task = new CompilerTask(fsc, new Spec(options("/app")));
        assertEquals(Long.valueOf(3), task.execute(connection()));
        assertEquals("bravo", content("/app/in/b.txt"));
    }

    @Test
    public void collectionIsDestroyedWhenNothingIsImported() throws Exception {
        // Forces a collection to be created, so there is a parent to remove afterwards.
        AssetOptions options = new AssetOptions() {
            public boolean isCreateCollection() {
                return true;
            }
        };
        options.setNamespace("/");
        FileTerm none = new FileTerm("none");
        // The only child term matches no file, so nothing is imported.
        none.addChild(new FileTerm("nothing", f -> false));
        FileSystemCompiler fsc = new FileSystemCompiler(root, node(none), 1);
        assertEquals(0L, (long) new AssetCompiler(fsc, options).ingest(connection()));
        // A collection was created (its id is set), then destroyed because it stayed empty.
        assertTrue(options.getParentId() > 0);
        assertNull(stub.store.asset(String.valueOf(options.getParentId())));
        assertTrue(stub.store.assets().isEmpty());
    }

    @Test
    public void aFailedEndOfTheCompileReachesTheCaller() throws Exception {
        FileSystemCompiler fsc = new FileSystemCompiler(root, node(new FileTerm("all")), 1);
        fsc.setCallback(new ChunkProcessor() {
            public void begin(File dir) {
            }

            // The generic throws clause lets `end` throw without a checked declaration; the
            // exception must reach the caller of compile.
            public <E extends Exception> void end() throws E {
                throw new IllegalStateException("end failed");
            }

            public void advance(int count) {
            }
        });
        try {
            fsc.compile(new MemoryAssetSink(), true, true);
            fail("the compile ended normally");
        } catch (IllegalStateException expected) {
            assertEquals("end failed", expected.getMessage());
        }
    }

    @Test
    public void waitsUntilAFileHasSettled() throws Exception {
        File f = write("new.txt", "new");
        // At 28.5 seconds old, this file is younger than the 60 seconds the fixture uses for
        // settled files.
        f.setLastModified(System.currentTimeMillis() - 28500L);
        FileSystemCompiler fsc = new FileSystemCompiler(root, node(new FileTerm("all")), 1);
        final List<String> polls = new ArrayList<String>();
        fsc.addListener(new ServerListener(null) {
            public void fileFinished(Term term, String file, long size) {
                polls.add(file);
            }
        });
        long start = System.currentTimeMillis();
        assertTrue(fsc.waitUntilStable(null, f));
        // Stability is reached only after at least a second of waiting, and the listener sees at
        // least one fileFinished.
        assertTrue(System.currentTimeMillis() - start >= 1000L);
        assertFalse(polls.isEmpty());
    }

    @Test
    public void retriesWhileTheServerIsDown() throws Exception {
        // The HTTP framing: a request cut off by the server's going away is sent again, on a new
        // connection, which the server refuses.
        final int port = stub.startHttp(0);
        ServerConnection http = new app.util.ServerConnection(
                app.util.RemoteServerCache.getServer("127.0.0.1", port, true, false), new app.util.NoOpListener());
        final List<String> events = new ArrayList<String>();
        FileSystemCompiler fsc = new FileSystemCompiler(new File(root, "a.txt"), node(new FileTerm("all")), 1);
        fsc.addListener(new ServerListener(null) {
            // SneakyThrows lets the checked IOException from close or startHttp escape a listener
            // method that does not declare it.
            @lombok.SneakyThrows
            public void fileStarted(Term term, String file, long size) {
                // The server is closed only on the first start, so the retried send goes through.
                if (events.isEmpty()) {
                    stub.close();   // the server goes away as the file is about to be sent
                }
            }

            @lombok.SneakyThrows
            public void error(Term term, String file, Throwable error) {
                events.add("error");
                // The server is restarted on the same port inside the error callback, before the
                // retry.
                stub.startHttp(port);   // and is back before the retry
            }

            public void itemResumed(Term term, String file) {
                events.add("resumed");
            }
        });
        assertEquals(1L, (long) new AssetCompiler(fsc, options("/down")).ingest(http));
        // Exactly one error, followed by one resume.
        assertEquals("[error, resumed]", events.toString());
        assertEquals("alpha", content("/down/a.txt"));
    }
}
