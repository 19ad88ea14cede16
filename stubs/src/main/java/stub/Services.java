package stub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the server's services: one method per service, dispatched by name, each
 * computing its answer from the arguments sent and the Store. An unknown service or a bad
 * argument gets an error reply.
 */
public class Services {

    /**
     * A service that fails: the server's exception class and message, sent as an error reply.
     */
    public static class Fault extends Exception {
        public final String serverClass;

        public Fault(String serverClass, String message) {
            super(message);
            this.serverClass = serverClass;
        }
    }

    /**
     * One record of content sent with a request or returned with a reply.
     */
    public static class Content {
        public final String mimeType;
        public final byte[] data;

        public Content(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    /**
     * A call as received: the service name, its argument elements and its inputs. The service
     * writes the result elements and may add outputs.
     */
    public static class Call {
        public final String service;
        public final Element args;
        public final List<Content> inputs;
        public final StringBuilder result = new StringBuilder();
        public final List<Content> outputs = new ArrayList<Content>();

        public Call(String service, Element args, List<Content> inputs) {
            this.service = service;
            this.args = args;
            this.inputs = inputs;
        }

        /**
         * The text of the first argument element with this name, or null.
         */
        public String arg(String name) {
            Element e = argElement(name);
            return e == null ? null : e.getTextContent().trim();
        }

        public Element argElement(String name) {
            return args == null ? null : child(args, name);
        }

        /**
         * The argument's text; a missing one is a bad argument.
         */
        public String required(String name) throws Fault {
            String v = arg(name);
            if (v == null || v.isEmpty()) {
                throw new Fault("arc.mf.server.Services$ExMissingArgument",
                        "Service " + service + ": missing argument '" + name + "'");
            }
            return v;
        }

        public boolean booleanArg(String name, boolean defaultValue) throws Fault {
            String v = arg(name);
            if (v == null) {
                return defaultValue;
            }
            if (!v.equals("true") && !v.equals("false")) {
                throw new Fault("arc.mf.server.Services$ExInvalidArgument",
                        "Service " + service + ": argument '" + name + "' is not a boolean: " + v);
            }
            return v.equals("true");
        }

        public long longArg(String name) throws Fault {
            String v = required(name);
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new Fault("arc.mf.server.Services$ExInvalidArgument",
                        "Service " + service + ": argument '" + name + "' is not a number: " + v);
            }
        }

        /**
         * Adds a result element with an escaped value and optional attributes (name, value pairs).
         */
        public void add(String name, Object value, String... attributes) {
            result.append('<').append(name);
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                result.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
            }
            result.append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
        }
    }

    interface Service {
        void run(Call call) throws Fault;
    }

    private final Map<String, Service> services = new HashMap<String, Service>();

    protected final Store store;

    public Services(Store store) {
        this.store = store;
        services.put("asset.namespace.exists", this::namespaceExists);
        services.put("asset.namespace.create", this::namespaceCreate);
        services.put("asset.create", this::assetCreate);
        services.put("asset.set", this::assetSet);
        services.put("asset.destroy", this::assetDestroy);
        services.put("asset.get", this::assetGet);
        services.put("asset.check.sum.get", this::checksumGet);
        services.put("asset.namespace.store.name", this::storeName);
        services.put("server.task.named.begin", this::taskBegin);
        services.put("server.task.named.complete", call -> taskReport(call, false));
        services.put("server.task.named.end", call -> taskReport(call, true));
    }

    /**
     * Runs the call's service, filling in its result.
     */
    public void execute(Call call) throws Fault {
        Service s = services.get(call.service);
        if (s == null) {
            throw new Fault("arc.mf.server.Services$ExServiceNotFound", "No such service: " + call.service);
        }
        s.run(call);
    }

    /**
     * Answers one request message: the first record is the request XML
     * (&lt;request&gt;&lt;service name="NAME"&gt;ARGS&lt;/service&gt;&lt;/request&gt;), the others
     * its inputs. Returns the reply records: the reply XML, then the outputs.
     */
    public List<Content> respond(List<Content> request) {
        List<Content> outputs = List.of();
        String xml;
        try {
            if (request.isEmpty()) {
                throw new Fault("arc.mf.server.Services$ExInvalidRequest", "The request has no records");
            }
            Element root = parse(new ByteArrayInputStream(request.get(0).data),
                    "arc.mf.server.Services$ExInvalidRequest");
            Element service = child(root, "service");
            if (!root.getTagName().equals("request") || service == null) {
                throw new Fault("arc.mf.server.Services$ExInvalidRequest", "Not a service request");
            }
            // The arguments may come wrapped in one args element, as template definitions send them.
            Element args = child(service, "args");
            Call call = new Call(service.getAttribute("name"), args == null ? service : args,
                    request.subList(1, request.size()));
            execute(call);
            xml = "<response><reply><result>" + call.result + "</result></reply></response>";
            outputs = call.outputs;
        } catch (Fault f) {
            xml = error(f.serverClass, f.getMessage());
        }
        List<Content> reply = new ArrayList<Content>();
        reply.add(new Content("text/xml", xml.getBytes(StandardCharsets.UTF_8)));
        reply.addAll(outputs);
        return reply;
    }

    /**
     * The reply XML of an error: the server's exception class and message.
     */
    static String error(String serverClass, String message) {
        return "<response><reply><error>" + escape(serverClass) + "</error><message>"
                + escape(String.valueOf(message)) + "</message></reply></response>";
    }

    /**
     * The first child element of e with the name, or null.
     */
    static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The root element of the XML, read with DOCTYPEs refused; XML that cannot be read is a Fault of
     * the class given.
     */
    static Element parse(InputStream xml, String faultClass) throws Fault {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new Fault(faultClass, "Not XML: " + e.getMessage());
        }
    }

    /**
     * asset.namespace.exists: namespace. Replies exists.
     */
    void namespaceExists(Call call) throws Fault {
        String ns = call.required("namespace");
        call.add("exists", store.namespaceExists(ns), "namespace", Store.normalize(ns));
    }

    /**
     * asset.namespace.create: namespace, with all="true" to create missing parents. No result.
     */
    void namespaceCreate(Call call) throws Fault {
        String ns = call.required("namespace");
        boolean all = "true".equals(call.argElement("namespace").getAttribute("all"));
        store.createNamespace(ns, all);
    }

    /**
     * The asset named by the id argument (a number or "path=NAMESPACE/NAME"); a missing one is a
     * bad argument.
     */
    private Store.Asset requiredAsset(Call call) throws Fault {
        String id = call.required("id");
        Store.Asset a = store.asset(id);
        if (a == null) {
            throw new Fault("arc.mf.server.Services$ExNoAsset", "No asset " + id);
        }
        return a;
    }

    /**
     * Keeps what asset.create and asset.set send besides the location: content (the first input),
     * type, content types, extension and the metadata element as sent.
     */
    private void update(Call call, Store.Asset a) throws Fault {
        if (!call.inputs.isEmpty()) {
            Content c = call.inputs.get(0);
            a.setContent(c.data, call.arg("ctype") != null ? call.arg("ctype") : c.mimeType);
        }
        if (call.arg("type") != null) {
            a.type = call.arg("type");
        }
        if (call.arg("lctype") != null) {
            a.lctype = call.arg("lctype");
        }
        if (call.arg("cext") != null) {
            a.ext = call.arg("cext");
        }
        Element meta = call.argElement("meta");
        if (meta != null) {
            a.meta = toXml(meta);
        }
    }

    /**
     * asset.create: namespace (create="true" makes it when missing) or pid, name, collection,
     * content and its settings. Replies id.
     */
    void assetCreate(Call call) throws Fault {
        Store.Asset parent = null;
        if (call.arg("pid") != null) {
            parent = store.asset(String.valueOf(call.longArg("pid")));
            if (parent == null) {
                throw new Fault("arc.mf.server.Services$ExNoAsset", "No parent asset " + call.arg("pid"));
            }
        }
        String ns = call.arg("namespace");
        if (ns == null) {
            if (parent == null) {
                ns = call.required("namespace");
            }
            ns = parent.namespace;
        } else if (!store.namespaceExists(ns)) {
            if (!"true".equals(call.argElement("namespace").getAttribute("create"))) {
                throw new Fault("arc.mf.server.Services$ExNoNamespace", "The namespace '" + ns + "' does not exist");
            }
            store.createNamespace(ns, true);
        }
        boolean collection = call.booleanArg("collection", false);
        Store.Asset a = store.createAsset(ns, call.arg("name"));
        a.collection = collection;
        a.parentId = parent == null ? -1 : parent.id;
        update(call, a);
        call.add("id", a.id);
    }

    /**
     * asset.set: id, then new content and settings. Replies id.
     */
    void assetSet(Call call) throws Fault {
        Store.Asset a = requiredAsset(call);
        update(call, a);
        call.add("id", a.id);
    }

    /**
     * asset.get: id. Replies the asset's id, namespace, name and content length; its content, if
     * any, is the output.
     */
    void assetGet(Call call) throws Fault {
        Store.Asset a = requiredAsset(call);
        call.add("id", a.id);
        call.add("namespace", a.namespace);
        if (a.name != null) {
            call.add("name", a.name);
        }
        if (a.content != null) {
            call.add("content", a.content.length, "type", String.valueOf(a.mimeType));
            call.outputs.add(new Content(a.mimeType == null ? "application/octet-stream" : a.mimeType, a.content));
        }
    }

    /**
     * asset.destroy: id. No result.
     */
    void assetDestroy(Call call) throws Fault {
        store.destroyAsset(requiredAsset(call).id);
    }

    /**
     * asset.check.sum.get: id. Replies exists, and for an asset with content its CRC32 in hex as
     * csum, with the content length as its length attribute.
     */
    void checksumGet(Call call) throws Fault {
        Store.Asset a = store.asset(call.required("id"));
        if (a != null && a.content != null) {
            call.add("csum", Long.toHexString(a.csum), "length", String.valueOf(a.content.length));
        }
        call.add("exists", a != null);
    }

    /**
     * asset.namespace.store.name: namespace. Replies store.
     */
    void storeName(Call call) throws Fault {
        call.add("store", store.storeOf(call.required("namespace")));
    }

    /**
     * server.task.named.begin: name, nb (the expected total, optional), remove-after. Replies
     * task.
     */
    void taskBegin(Call call) throws Fault {
        String name = call.required("name");
        long total = call.arg("nb") == null ? -1 : call.longArg("nb");
        long removeAfter = call.arg("remove-after") == null ? 0 : call.longArg("remove-after");
        call.add("task", store.beginTask(name, total, removeAfter).id);
    }

    /**
     * server.task.named.complete and .end: id, nb (the count done since the last report). No
     * result.
     */
    void taskReport(Call call, boolean end) throws Fault {
        store.reportTask(call.longArg("id"), call.longArg("nb"), end);
    }

    static String toXml(Node e) {
        try {
            java.io.StringWriter w = new java.io.StringWriter();
            javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(w));
            return w.toString();
        } catch (javax.xml.transform.TransformerException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
