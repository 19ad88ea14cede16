package example.client;

import arc.mf.client.LocalAgent;
import arc.mf.client.LocalAgentReadyListener;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.dom.client.Document;

import java.util.List;

/**
 * The example page: runs asset.create (a new asset in /example) on the page's server through a
 * ServiceRequest and shows the reply; then registers that server with the local agent (the page's
 * "dti" setting) and runs asset.get of the new asset through the agent, showing each answer.
 */
public class ExamplePage implements EntryPoint {

    @Override
    public void onModuleLoad() {
        // The agent step starts only from this reply, because it needs the new asset's id.
        RemoteServer.execute("asset.create", "<namespace create=\"true\">/example</namespace>", null, 0,
                new Shown("server: asset.create") {

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        super.processResponse(xe, outputs);
                        viaAgent(xe.value("id"));
                    }
                });
    }

    private static void viaAgent(final String id) {
        // Only when the agent answers at the page's dti address is the server's address sent to
        // it.
        LocalAgent.addReadyListener(new LocalAgentReadyListener() {

            @Override
            public void enabled() {
                LocalAgent.sendServerAddressToAgent(true, new Shown("agent: route.create") {

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        super.processResponse(xe, outputs);
                        // Sent only after the agent has taken the server's address, so asset.get
                        // has a route to go through.
                        LocalAgent.executeRemoteService(null, "asset.get", "<id>" + id + "</id>", null, 0,
                                new Shown("agent: remote.service asset.get"));
                    }
                });
            }

            @Override
            public void disabled() {
                show("agent: not reached at the page's dti.url");
            }
        });
    }

    private static void show(String line) {
        // The host page needs an element with id "log"; without one, getElementById gives null and
        // this throws.
        Document.get().getElementById("log").appendChild(Document.get().createTextNode(line + "\n"));
    }

    /**
     * Shows the reply or the error on the page.
     */
    private static class Shown implements ResponseHandler {

        private final String what;

        Shown(String what) {
            this.what = what;
        }

        @Override
        public void processResponse(XmlElement xe, List<Output> outputs) {
            show(what + " -> " + xe);
        }

        @Override
        public void processError(Throwable t) {
            // A Throwable without a message shows as "null".
            show(what + " failed: " + t.getMessage());
        }
    }
}
