package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stands in for the server's web side on its HTTP port, as the GWT library and its pages use it:
 * <ul>
 * <li>POST /mflux/service.mfjp: a request XML as text,
 * {@code <request session="SID" token="T" seq="N"><service name="NAME" outputs="N">ARGS</service></request>},
 * answered with the reply XML of the other framings; each output is kept and listed in the reply
 * as {@code <output id="OID" type="MIME"/>}. A request without a known session gets a new one,
 * set in the cookies _skey (session id) and _itoken (identity token). The services service.abort
 * and service.status (argument seq) abort and report the session's request with that sequence
 * id.</li>
 * <li>GET /mflux/output.mfjp?_skey=SID&amp;id=OID: an output of that session.</li>
 * <li>GET of any other path: the file under the web root, if one is set (the example's page).</li>
 * </ul>
 */
public class PageRequests {

    public static final String SERVICE_PATH = "/mflux/service.mfjp";
    public static final String OUTPUT_PATH = "/mflux/output.mfjp";

    private static final String EXECUTING = "executing";
    private static final String COMPLETED = "completed";
    private static final String ABORTED = "aborted";

    private static class Output {
        final String session;
        final Services.Content content;

        Output(String session, Services.Content content) {
            this.session = session;
            this.content = content;
        }
    }

    private final Services services;
    private final SecureRandom random = new SecureRandom();
    private volatile File webRoot;
    /**
     * Session id to identity token.
     */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /**
     * "SID:SEQ" to the request's state.
     */
    private final Map<String, String> requests = new HashMap<String, String>();
    private final Map<Long, Output> outputs = new HashMap<Long, Output>();
    private long lastOutput = 0;

    public PageRequests(Services services) {
        this.services = services;
    }

    /**
     * The folder whose files GET requests are answered with.
     */
    public void setWebRoot(File dir) {
        this.webRoot = dir;
    }

    /**
     * Answers the exchange if it is one of these requests; false if not.
     */
    public boolean handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals(SERVICE_PATH)) {
            service(ex);
        } else if (method.equals("GET") && path.equals(OUTPUT_PATH)) {
            output(ex);
        } else if (method.equals("GET") && webRoot != null) {
            file(ex, path);
        } else {
            return false;
        }
        return true;
    }

    private void service(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String xml;
        try {
            Element root = parse(body);
            String session = session(ex, root.getAttribute("session"));
            String key = session + ":" + root.getAttribute("seq");
            Element service = Services.child(root, "service");
            String name = service == null ? "" : service.getAttribute("name");
            if (name.equals("service.abort") || name.equals("service.status")) {
                xml = control(name, session, service);
            } else if (!advance(key, EXECUTING)) {
                xml = Services.error("arc.mf.server.Services$ExAborted", "The request was aborted");
            } else {
                List<Services.Content> reply = services.respond(List.of(new Services.Content("text/xml", body)));
                xml = new String(reply.get(0).data, StandardCharsets.UTF_8);
                if (advance(key, COMPLETED)) {
                    StringBuilder listed = new StringBuilder();
                    for (Services.Content c : reply.subList(1, reply.size())) {
                        listed.append("<output id=\"").append(keep(session, c)).append("\" type=\"")
                                .append(Services.escape(c.mimeType)).append("\"/>");
                    }
                    xml = xml.replace("</reply>", listed + "</reply>");
                } else {
                    xml = Services.error("arc.mf.server.Services$ExAborted", "The request was aborted");
                }
            }
        } catch (Services.Fault f) {
            xml = Services.error(f.serverClass, f.getMessage());
        }
        send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request's session: the one it names, or the one of its cookie, or a new one.
     */
    private synchronized String session(HttpExchange ex, String named) {
        if (sessions.containsKey(named)) {
            return named;
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("_skey") && sessions.containsKey(kv[1])) {
                    return kv[1];
                }
            }
        }
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, token);
        ex.getResponseHeaders().add("Set-Cookie", "_skey=" + sid + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "_itoken=" + token + "; Path=/");
        return sid;
    }

    /**
     * Marks the request executing or completed; false if it was aborted before (before it arrived,
     * or while it ran).
     */
    private synchronized boolean advance(String key, String state) {
        if (ABORTED.equals(requests.get(key))) {
            return false;
        }
        requests.put(key, state);
        return true;
    }

    /**
     * service.abort and service.status of the session's request with sequence id "seq".
     */
    private synchronized String control(String name, String session, Element service) throws Services.Fault {
        Services.Call call = new Services.Call(name, service, List.of());
        long seq = call.longArg("seq");
        String key = session + ":" + seq;
        String state = requests.get(key);
        if (name.equals("service.status")) {
            call.add("status", state == null ? "unknown" : state, "seq", String.valueOf(seq));
        } else if (COMPLETED.equals(state)) {
            throw new Services.Fault("arc.mf.server.Services$ExCompleted", "Request " + seq + " has completed");
        } else {
            requests.put(key, ABORTED);
        }
        return "<response><reply><result>" + call.result + "</result></reply></response>";
    }

    private synchronized long keep(String session, Services.Content c) {
        outputs.put(++lastOutput, new Output(session, c));
        return lastOutput;
    }

    private void output(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        for (String p : q == null ? new String[0] : q.split("&")) {
            String[] kv = p.split("=", 2);
            query.put(kv[0], kv.length == 2 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Output o;
        synchronized (this) {
            o = outputs.get(parseId(query.get("id")));
        }
        if (o == null || !o.session.equals(query.get("_skey"))) {
            send(ex, 404, "text/plain", "No such output of this session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, o.content.mimeType, o.content.data);
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File root = webRoot;
        File f = new File(root, path.endsWith("/") ? path + "index.html" : path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
        case "html":
            return "text/html; charset=UTF-8";
        case "js":
            return "application/javascript";
        case "css":
            return "text/css";
        case "png":
            return "image/png";
        case "gif":
            return "image/gif";
        default:
            return "application/octet-stream";
        }
    }

    private static Element parse(byte[] xml) throws Services.Fault {
        Element root = Services.parse(new ByteArrayInputStream(xml), "arc.mf.server.Services$ExInvalidRequest");
        if (!root.getTagName().equals("request")) {
            throw new Services.Fault("arc.mf.server.Services$ExInvalidRequest", "Not a service request");
        }
        return root;
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
