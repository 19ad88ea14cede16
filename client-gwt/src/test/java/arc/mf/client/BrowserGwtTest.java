package arc.mf.client;

import arc.mf.client.console.Console;
import arc.mf.client.file.BrowserFile;
import arc.mf.client.file.BrowserFileList;
import arc.mf.client.file.BrowserFileStatisticsTask;
import arc.mf.client.file.LocalBrowserFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.file.LocalFilePath;
import arc.mf.client.form.FormData;
import arc.mf.client.form.FormRequest;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.plugin.PluginEntryPoint;
import arc.mf.client.script.JavaScript;
import arc.mf.client.script.JavaScriptHandler;
import arc.mf.client.transferable.TransferableState;
import arc.mf.client.util.DateTime;
import arc.mf.client.util.Java;
import arc.mf.client.util.ListUtil;
import arc.mf.client.util.UserAgent;
import arc.mf.client.util.agent.chrome.ChromeDirectoryEntry;
import arc.mf.client.util.agent.chrome.ChromeLocalDirectory;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.junit.client.GWTTestCase;

import java.util.List;

/**
 * Plugins, transferable files, browser files and forms, dropped folders, scripts and detection,
 * compiled by GWT and run in the test page. One class, so the module compiles once.
 */
public class BrowserGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "arc.mf.ClientTest";
    }

    public void testPluginRegistryAndServiceBridge() throws Throwable {
        // The host page made the registry first, so this module is a plugin.
        createHostRegistry();
        // This only holds because createHostRegistry put __plugins on the window just before.
        assertTrue(Plugin.isPluginEnvironment());
        int id = Plugin.loaded(new PluginEntryPoint() {
            @Override
            public JavaScriptObject launch(JavaScriptObject ctx) {
                return answer(ctx);
            }
        });
        // The registry's idCounter starts at 0 and this is the first module loaded, so it gets id
        // 0.
        assertEquals(0, id);
        // launched passes {text: "host"} through Plugin.launch to answer(), which appends ":gwt2".
        // The result shows the entry point received the host's context.
        assertEquals("host:gwt2", launched(Plugin.plugin(GWT.getModuleName()), "host"));
        try {
            // A second loaded() from the same module throws ExAlreadyRegistered, whatever entry
            // point it is given.
            Plugin.loaded(null);
            fail("registered twice");
        } catch (Plugin.ExAlreadyRegistered e) {
            // expected
        }
        Plugin.removeAllPlugins();
        // Removing every plugin also removes the window's registry object.
        assertFalse(hostRegistryExists());

        // The page is both host and plugin: the plugin's calls meet the host's globals.
        delayTestFinish(60000);
        // The test ends asynchronously: finishTest is called from the second request's response in
        // bridgedCalls.
        Stubs.start(ports -> bridgedCalls());
    }

    private void bridgedCalls() {
        PluginRemoteServer.initialize();
        ServiceRequest aborted = PluginRemoteServer.execute("asset.get", "<id>path=/gwt/hello.txt</id>", null, 1,
                new ResponseHandler() {
                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        fail("aborted request answered");
                    }

                    // The aborted request may still report an error; only a response would fail
                    // the test.
                    @Override
                    public void processError(Throwable t) {
                    }
                });
        // A one-element array lets the lambda set the outcome. The assert right after abort()
        // expects the handler to have been called synchronously.
        final ServiceAbortHandler.Outcome[] told = new ServiceAbortHandler.Outcome[1];
        aborted.abort((outcome, error) -> told[0] = outcome);
        assertEquals(ServiceAbortHandler.Outcome.ABORTED, told[0]);
        assertTrue(aborted.aborted());

        PluginRemoteServer.execute("asset.get", "<id>path=/gwt/hello.txt</id>", null, 1, new ResponseHandler() {
            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                assertEquals("hello.txt", xe.value("name"));
                assertEquals(1, outputs.size());
                assertEquals("text/plain", outputs.get(0).type());
                // The session and identity token seen through the plugin bridge must be the host's
                // own.
                assertNotNull(RemoteServer.sessionId());
                assertEquals(RemoteServer.sessionId(), PluginRemoteServer.sessionId());
                assertEquals(RemoteServer.identityToken(), PluginRemoteServer.identityToken());
                finishTest();
            }

            @Override
            public void processError(Throwable t) {
                fail(String.valueOf(t));
            }
        });
    }

    public void testLocalFilesPassBetweenModules() {
        LocalFilePath.declareTransferable();
        LocalBrowserFile.declareTransferable();
        JavaScriptObject path = new LocalFilePath("/data/a.txt").transferableState().jso();
        // declareTransferable must come before TransferableState.object() rebuilds a file from its
        // state. The rebuilt LocalFile keeps the path.
        assertEquals("/data/a.txt", ((LocalFile) new TransferableState(path).object()).path());

        BrowserFile f = browserFiles().file(0);
        JavaScriptObject file = new LocalBrowserFile(f).transferableState().jso();
        LocalBrowserFile rebuilt = (LocalBrowserFile) new TransferableState(file).object();
        // The rebuilt file holds the very browser File object that went in.
        assertSame(f, rebuilt.file());
    }

    public void testBrowserFilesAndUploadForm() {
        BrowserFileList fl = browserFiles();
        assertEquals(1, fl.length());
        LocalBrowserFile f = new LocalBrowserFile(fl.file(0));
        assertEquals("a.txt", f.name());
        assertEquals(5, f.length());

        // HtmlUnit's FormData cannot hold an in-memory File, so a recording form stands in for it.
        FormData fd = recordingForm();
        // The recording form stores the value under its name and drops the file name "b.txt".
        fd.append("file", f.file(), "b.txt");
        assertSame(f.file(), appended(fd, "file"));
        // True only when every input is a LocalBrowserFile; one LocalFilePath in the list makes it
        // false.
        assertTrue(FormRequest.inputsAreCorrectType(ListUtil.<LocalFile>list(f)));
        assertFalse(FormRequest.inputsAreCorrectType(ListUtil.<LocalFile>list(f, new LocalFilePath("/a"))));
    }

    public void testDroppedFolderStatistics() {
        // Two entries a batch, as a browser hands them out in batches; one file cannot be read.
        LocalFile dir = new ChromeLocalDirectory(droppedFolder());
        delayTestFinish(20000);
        BrowserFileStatisticsTask.create(dir).execute(new BrowserFileStatisticsTask.StatisticsHandler() {
            @Override
            public boolean statistics(long nbDirs, long nbFiles, long totalSize) {
                // Progress reports are not checked; only the totals passed to completed are.
                return true;
            }

            @Override
            public void aborted() {
                fail("aborted");
            }

            @Override
            public void completed(long nbDirs, long nbFiles, long totalSize) {
                // Directories d and s give 2. Readable files a, b and c give 3, and x, which
                // cannot be read, is not counted. Sizes are 2 + 3 + 4 = 9 bytes.
                assertEquals(2, nbDirs);
                assertEquals(3, nbFiles);
                assertEquals(9, totalSize);
                finishTest();
            }
        });
    }

    public void testLoadAndEvaluateScript() {
        delayTestFinish(20000);
        JavaScript.loadAndEvaluate(GWT.getModuleBaseURL() + "evaluated.js", new JavaScriptHandler() {
            @Override
            public void loadedJavaScript() {
                // The loaded script is expected to have set window.__evaluated to 42 by the time
                // this handler runs.
                assertEquals(42, evaluated());
                finishTest();
            }

            @Override
            public void failedToLoadJavaScript(String reason) {
                fail(reason);
            }
        });
    }

    public void testDetectionAndHelpers() throws Throwable {
        assertNotSame(UserAgent.Browser.UNKNOWN, UserAgent.agent().browser());
        assertNotNull(UserAgent.agent().version());
        // The test browser has no Java, so Java.enabled() is false there.
        assertFalse(Java.enabled());
        Console.log("detected", UserAgent.agent().browser().toString());
        // A date parsed without a time comes out at midnight.
        assertEquals("05-Mar-2020 00:00:00", DateTime.dateTimeAsServerString(DateTime.parseServerDate("05-Mar-2020")));
        // 3723005 ms is 1 h (3600000) + 2 min (120000) + 3 s (3000) + 5 ms, written
        // "01:02:03.005".
        assertEquals("01:02:03.005", DateTime.durationAsString(3723005, false, true));
    }

    /**
     * The shape the plugin registry reads: a list of plugins and the counter for the next id.
     */
    private static native void createHostRegistry() /*-{
        $wnd.__plugins = {plugins: [], idCounter: 0};
    }-*/;

    private static native boolean hostRegistryExists() /*-{
        return $wnd.__plugins != null;
    }-*/;

    private static native JavaScriptObject answer(JavaScriptObject ctx) /*-{
        return {text: ctx.text + ":gwt2"};
    }-*/;

    /**
     * Calls the Java method Plugin.launch(JavaScriptObject) from JSNI with the context {text:
     * text}.
     */
    private static native String launched(Plugin p, String text) /*-{
        return p.@arc.mf.client.plugin.Plugin::launch(Lcom/google/gwt/core/client/JavaScriptObject;)({text: text}).text;
    }-*/;

    /**
     * What a file input gives: an object holding the selected files.
     */
    private static native BrowserFileList browserFiles() /*-{
        return {files: [new $wnd.File(["hello"], "a.txt", {type: "text/plain"})]};
    }-*/;

    /**
     * A plain object with an append method is enough here: it records each value under its name so
     * appended() can read it back.
     */
    private static native FormData recordingForm() /*-{
        return {append: function(name, value, fileName) {
            this[name] = value;
        }};
    }-*/;

    private static native JavaScriptObject appended(FormData fd, String name) /*-{
        return fd[name];
    }-*/;

    private static native int evaluated() /*-{
        return $wnd.__evaluated;
    }-*/;

    /**
     * d/{a (2 bytes), b (3 bytes), s/{c (4 bytes), x (unreadable)}} as the webkit entries API
     * gives it (HtmlUnit has no such API).
     */
    private static native ChromeDirectoryEntry droppedFolder() /*-{
        var file = function(name, text) {
            return {isFile: true, isDirectory: false, name: name, fullPath: "/" + name,
                file: function(ok, err) {
                    if (text == null) {
                        err("unreadable");
                    } else {
                        ok(new $wnd.File([text], name));
                    }
                }};
        };
        var dir = function(name, entries) {
            return {isFile: false, isDirectory: true, name: name, fullPath: "/" + name,
                createReader: function() {
                    var i = 0;
                    return {readEntries: function(cb) {
                        var batch = entries.slice(i, i + 2);
                        i += batch.length;
                        cb(batch);
                    }};
                }};
        };
        return dir("d", [file("a", "12"), file("b", "345"), dir("s", [file("c", "6789"), file("x", null)])]);
    }-*/;
}
