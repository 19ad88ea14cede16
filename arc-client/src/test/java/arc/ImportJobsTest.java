/*
 * Imports against the stub server through three paths: a given list of files, a folder packed into
 * one archive asset, and a template service called per file. The archive's bytes are walked with
 * EntryHeaderReader in the same layout ArchiveTest checks. The last test builds a call whose
 * service name refers to a variable that has not been set.
 */
package arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.Construct;
import app.util.FileListCompiler;
import app.util.FileTreeCursor;
import app.util.Spec;
import arc.file.matching.FileSystemCompiler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

import stub.Store;

/**
 * A list of files, a folder as one archive asset and a template service imported, against the
 * server stand-in.
 */
public class ImportJobsTest extends ImportFixture {

    private FileSystemCompiler compiler(Term term) {
        return new FileSystemCompiler(root, node(term), 1);
    }

    @Test
    public void listedFilesAreImportedUnderTheirOwnNames() throws Exception {
        Construct construct = new Construct("list");
        // Only the two listed files are imported, in the list's order, and their names keep the
        // "in/" folder prefix.
        FileTreeCursor cursor = new FileTreeCursor(Arrays.asList(new File(root, "sub/c.txt"), new File(root, "a.txt")));
        FileListCompiler task = new FileListCompiler(compiler(construct), construct, new Spec(options("/list")), cursor);
        assertEquals(Long.valueOf(2), task.execute(connection()));
        assertEquals("charlie", content("/list/in/sub/c.txt"));
        assertEquals("alpha", content("/list/in/a.txt"));
        assertEquals(2, stub.store.assets().size());
    }

    @Test
    public void aFolderIsImportedAsOneArchiveWhoseEntriesReadBack() throws Exception {
        FileTerm term = new FileTerm("pack");
        // Archive type 0 packs the folder into a single asset at the folder's own path.
        term.setArchiveType(0);
        assertEquals(1L, (long) new AssetCompiler(compiler(term), options("/arch")).ingest(connection()));
        Store.Asset a = stub.store.asset("path=/arch/in");
        assertEquals("application/arc-archive", a.mimeType);

        TreeMap<String, String> entries = new TreeMap<String, String>();
        EntryHeaderReader reader = new EntryHeaderReader(new ByteArrayInputStream(a.content));
        assertTrue(reader.hasHeader());
        DataInputStream in = new DataInputStream(reader.detachStream());
        ArchiveTest.string(in);   // date
        // The archive name is empty here, unlike "pack" in ArchiveTest.
        assertEquals("", ArchiveTest.string(in));
        // Skips the header's 4-byte int and 8-byte index pointer.
        in.skipBytes(4 + 8);   // flags, index pointer
        reader.readHeaderIfNeeded();
        while (reader.getHeaderLong() == ArchiveTest.ENTRY) {
            in = new DataInputStream(reader.detachStream());
            // The entry header's int is the name's byte length.
            String name = ArchiveTest.string(in, reader.getHeaderInt());
            ArchiveTest.string(in);
            in.readBoolean();
            byte[] data = new byte[(int) in.readLong()];
            in.readFully(data);
            entries.put(name, new String(data, StandardCharsets.UTF_8));
            // Skips the trailer's marker and data-start longs.
            in.readLong();
            in.readLong();
            reader.readHeaderIfNeeded();
        }
        // TreeMap sorts the entries by name, so the check does not depend on the order they were
        // packed.
        assertEquals("{in/a.txt=alpha, in/sub/c.txt=charlie}", entries.toString());
        assertTrue(reader.isEndMarker());
    }

    /**
     * Takes namespace, name and extension for each file, matching the arguments the service is
     * called with.
     */
    private static ServiceDefinition template(String service) {
        ServiceDefinition def = new ServiceDefinition(service, "<namespace create=\"true\"/>", true);
        def.add(new ServiceArgument("namespace"));
        def.add(new ServiceArgument("name"));
        def.add(new ServiceArgument("extension"));
        return def;
    }

    @Test
    public void aTemplateServiceGetsEachFilesPath() throws Exception {
        FileTerm term = new FileTerm("tpl");
        term.setServiceDefinition(template("asset.create"));
        assertEquals(2L, (long) new AssetCompiler(compiler(term), options("/tpl")).ingest(connection()));
        assertEquals("charlie", content("/tpl/in/sub/c.txt"));
        // The extension argument is taken from the file name without its dot.
        assertEquals("txt", stub.store.asset("path=/tpl/in/a.txt").ext);
    }

    @Test
    public void aTemplateServiceNamedByAnUnsetVariableFails() {
        try {
            // A "variable:" service name is looked up as a variable; svc is unset, so building the
            // call fails and names it.
            ServiceCallFactory.buildCall(null, new FileTerm("t"), options("/"), template("variable:svc"), "in/a.txt", new FileInfo());
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("variable svc has not been set"));
        }
    }
}
