package arc;

import app.util.RemoteServerCache;
import arc.mf.client.RemoteServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stub.ServerStub;
import stub.Store;

/**
 * The server stand-in, a shared server to it as the program gets one, and a folder "in" holding
 * a.txt and sub/c.txt.
 */
public abstract class ImportFixture {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected ServerStub stub;
    protected RemoteServer server;
    protected File root;

    @Before
    public void startServer() throws Exception {
        stub = new ServerStub();
        // Port 0 lets the stub pick any free port.
        server = RemoteServerCache.getServer("127.0.0.1", stub.startPlain(0), false, false);
        root = tmp.newFolder("in");
        write("a.txt", "alpha");
        write("sub/c.txt", "charlie");
    }

    @After
    public void stopServer() throws IOException {
        // The stub is closed after every test, so no test sees another's server.
        stub.close();
    }

    /** A connection to the server, made as the program makes one. */
    protected ServerConnection connection() {
        return new app.util.ServerConnection(server, new app.util.NoOpListener());
    }

    /** Writes a file that has already settled (unmodified for a minute). */
    protected File write(String name, String text) throws IOException {
        File f = new File(root, name);
        // Creates "sub" for names such as sub/c.txt.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The modification time is backdated a minute, so the compiler takes the file without
        // waiting for it to settle.
        f.setLastModified(System.currentTimeMillis() - 60000L);
        return f;
    }

    protected static CompileNode node(Term term) {
        CompileNode node = new CompileNode("root");
        node.add(term);
        return node;
    }

    protected static AssetOptions options(String namespace) {
        AssetOptions options = new AssetOptions();
        options.setNamespace(namespace);
        return options;
    }

    protected String content(String path) {
        // The asset is looked up by path, and a missing asset yields null content.
        Store.Asset a = stub.store.asset("path=" + path);
        return a == null ? null : new String(a.content, StandardCharsets.UTF_8);
    }
}
