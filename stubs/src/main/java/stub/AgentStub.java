package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the local transfer agent (DTI) that the GWT library's LocalAgent talks to, on
 * loopback only. Usage:
 * <pre>
 *   AgentStub PORT
 * </pre>
 * It takes the library's request XML (as the server's HTTP port does) at any path, from pages of
 * any origin (CORS), and answers:
 * <ul>
 * <li>agent.ping;</li>
 * <li>route.create (protocol, host, port, proxy/{host, port}, cookie, check): resolves the host and
 * connects to its port (or to the proxy, asking it to CONNECT); with check, also sends a request
 * and waits for an answer. A failure is reported in the result as route/error/@type resolve,
 * connect, proxy-auth or ping, with its message. The route is kept for remote.service;</li>
 * <li>route.proxy.credentials.set (user, password, save): kept for CONNECTs to the proxy;</li>
 * <li>remote.service (service[@target], args, input, output): sends the service to the route's
 * server with the caller's session and returns the server's reply; with output, the service's
 * first output is also written to that local file. With inputs, the request and the content of
 * each input file go as DIME records (as the Java client sends them), and the outputs come back
 * in the reply: only the first, written to the output file, reaches the caller;</li>
 * <li>file.open (file): checks that the file exists; it opens nothing.</li>
 * </ul>
 * A GET is answered with a short page (the agent's certificate page has nothing to accept here).
 */
public class AgentStub implements Closeable {

    private static final int TIMEOUT_MS = 5000;

    private final HttpServer server;
    private final ExecutorService executor;

    private String routeProtocol;
    private String routeHost;
    private int routePort;
    private String routeCookie;
    private String proxyHost;
    private int proxyPort = -1;
    private String proxyUser;
    private String proxyPassword;

    /**
     * Listens on the loopback port (0 picks a free one).
     */
    public AgentStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = HttpPort.start(server, "agent-stub", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            switch (ex.getRequestMethod()) {
            case "OPTIONS":
                ex.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, GET");
                ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
                ex.sendResponseHeaders(204, -1);
                break;
            case "GET":
                PageRequests.send(ex, 200, "text/html; charset=UTF-8",
                        "<html><body>Local agent stand-in: there is no certificate to accept.</body></html>"
                                .getBytes(StandardCharsets.UTF_8));
                break;
            case "POST":
                String xml;
                try {
                    xml = "<response><reply>" + respond(ex.getRequestBody()) + "</reply></response>";
                } catch (Services.Fault f) {
                    xml = Services.error(f.serverClass, f.getMessage());
                }
                PageRequests.send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
                break;
            default:
                ex.sendResponseHeaders(405, -1);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Runs the request's service and returns the content of its reply: the result, then any
     * outputs.
     */
    private String respond(InputStream body) throws Services.Fault {
        Element root = Services.parse(body, "arc.mf.dti.Agent$ExInvalidRequest");
        Element service = Services.child(root, "service");
        if (service == null) {
            throw new Services.Fault("arc.mf.dti.Agent$ExInvalidRequest", "Not a service request");
        }
        Services.Call call = new Services.Call(service.getAttribute("name"), service, List.of());
        switch (call.service) {
        case "agent.ping":
            call.add("agent", "stand-in");
            break;
        case "route.create":
            routeCreate(call);
            break;
        case "route.proxy.credentials.set":
            synchronized (this) {
                proxyUser = call.required("user");
                proxyPassword = call.required("password");
            }
            call.booleanArg("save", false);
            break;
        case "remote.service":
            return remoteService(call, root);
        case "file.open":
            String path = existing(call.required("file")).getPath();
            call.add("file", path, "exists", "true");
            break;
        default:
            throw new Services.Fault("arc.mf.dti.Agent$ExServiceNotFound", "No such service: " + call.service);
        }
        return "<result>" + call.result + "</result>";
    }

    /**
     * The local file at the path; a missing one is a Fault.
     */
    private static File existing(String path) throws Services.Fault {
        File f = new File(path);
        if (!f.exists()) {
            throw new Services.Fault("arc.mf.dti.Agent$ExFileNotFound", "No such file: " + path);
        }
        return f;
    }

    private void routeCreate(Services.Call call) throws Services.Fault {
        String protocol = call.required("protocol");
        String host = call.required("host");
        int port = call.arg("port") == null ? (protocol.equals("https") ? 443 : 80) : (int) call.longArg("port");
        boolean check = call.booleanArg("check", false);
        Element proxy = call.argElement("proxy");
        String pxHost = null;
        int pxPort = -1;
        if (proxy != null) {
            Services.Call p = new Services.Call(call.service, proxy, List.of());
            pxHost = p.required("host");
            pxPort = (int) p.longArg("port");
        }
        String ip = "";
        String type = null;
        String message = null;
        try {
            ip = InetAddress.getByName(pxHost == null ? host : pxHost).getHostAddress();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, pxHost == null ? port : pxPort), TIMEOUT_MS);
                s.setSoTimeout(TIMEOUT_MS);
                if (pxHost != null) {
                    type = connectThroughProxy(s, host, port);
                    message = type == null ? null : "The proxy refused to connect to " + host + ":" + port;
                }
                if (type == null && check) {
                    type = "ping";
                    message = "No answer from " + host + ":" + port;
                    ping(s, host);
                    type = null;
                }
            } catch (IOException e) {
                if (type == null) {
                    type = "connect";
                }
                message = e.getMessage();
            }
        } catch (UnknownHostException e) {
            type = "resolve";
            message = e.getMessage();
        }
        if (type == null) {
            synchronized (this) {
                routeProtocol = protocol;
                routeHost = host;
                routePort = port;
                routeCookie = call.arg("cookie");
                proxyHost = pxHost;
                proxyPort = pxPort;
            }
            call.result.append("<route ip=\"").append(ip).append("\" port=\"").append(port).append("\"/>");
        } else {
            call.result.append("<route ip=\"").append(ip).append("\" port=\"").append(port).append("\"><error type=\"")
                    .append(type).append("\"><message>").append(Services.escape(String.valueOf(message)))
                    .append("</message></error></route>");
        }
    }

    /**
     * Asks the proxy to CONNECT; returns null when it did, "proxy-auth" or "connect" when not.
     */
    private String connectThroughProxy(Socket s, String host, int port) throws IOException {
        String auth = "";
        synchronized (this) {
            if (proxyUser != null) {
                auth = "Proxy-Authorization: Basic " + java.util.Base64.getEncoder()
                        .encodeToString((proxyUser + ":" + proxyPassword).getBytes(StandardCharsets.UTF_8)) + "\r\n";
            }
        }
        OutputStream out = s.getOutputStream();
        out.write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n" + auth + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String status = readLine(s.getInputStream());
        String[] parts = status.split(" ");
        if (parts.length > 1 && parts[1].equals("200")) {
            while (!readLine(s.getInputStream()).isEmpty()) {
                // skip the headers
            }
            return null;
        }
        return parts.length > 1 && parts[1].equals("407") ? "proxy-auth" : "connect";
    }

    /**
     * Sends an HTTP request over the connection and waits for the first line of an answer.
     */
    private static void ping(Socket s, String host) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HEAD / HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (readLine(s.getInputStream()).isEmpty()) {
            throw new IOException("No answer from " + host);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends the service to the route's server with the caller's session, and returns the content
     * of the server's reply (its result and outputs); an error reply is passed on as a Fault. The
     * caller's sequence id numbers its requests to the agent, not to the server: it is not passed on.
     */
    private String remoteService(Services.Call call, Element request) throws Services.Fault {
        String protocol, host, cookie;
        int port;
        synchronized (this) {
            protocol = routeProtocol;
            host = routeHost;
            port = routePort;
            cookie = routeCookie;
        }
        if (host == null) {
            throw new Services.Fault("arc.mf.dti.Agent$ExNoRoute", "No route to the server: route.create first");
        }
        List<Services.Content> records = new ArrayList<Services.Content>();
        for (Node n = call.args.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("input")) {
                File f = existing(n.getTextContent().trim());
                try {
                    records.add(new Services.Content("application/octet-stream", Files.readAllBytes(f.toPath())));
                } catch (IOException e) {
                    throw new Services.Fault("arc.mf.dti.Agent$ExIO", "Could not read the input " + f + ": "
                            + e.getMessage());
                }
            }
        }
        Element se = call.argElement("service");
        String name = call.required("service");
        StringBuilder xml = new StringBuilder("<request");
        for (String a : new String[] { "session", "token" }) {
            if (request.hasAttribute(a)) {
                xml.append(' ').append(a).append("=\"").append(Services.escape(request.getAttribute(a))).append('"');
            }
        }
        xml.append("><service name=\"").append(Services.escape(name)).append("\" outputs=\"")
                .append(call.args.getAttribute("outputs")).append('"');
        if (se.hasAttribute("target")) {
            xml.append(" target=\"").append(Services.escape(se.getAttribute("target"))).append('"');
        }
        xml.append('>');
        Element args = call.argElement("args");
        for (Node n = args == null ? null : args.getFirstChild(); n != null; n = n.getNextSibling()) {
            xml.append(Services.toXml(n));
        }
        xml.append("</service></request>");
        String base = protocol + "://" + host + ":" + port;
        byte[] sent = xml.toString().getBytes(StandardCharsets.UTF_8);
        Element reply;
        if (records.isEmpty()) {
            reply = parse(post(base + PageRequests.SERVICE_PATH, "text/xml; charset=UTF-8", sent, cookie));
        } else {
            records.add(0, new Services.Content("text/xml", sent));
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                HttpPort.write(body, records);
                records = HttpPort.read(new ByteArrayInputStream(
                        post(base + PageRequests.SERVICE_PATH, HttpPort.DIME, body.toByteArray(), cookie)));
            } catch (IOException e) {
                throw new Services.Fault("arc.mf.dti.Agent$ExConnect", "Not a DIME reply from the server: "
                        + e.getMessage());
            }
            reply = parse(records.get(0).data);
        }
        Element error = Services.child(reply, "error");
        if (error != null) {
            Element message = Services.child(reply, "message");
            throw new Services.Fault(error.getTextContent(), message == null ? null : message.getTextContent());
        }
        String output = call.arg("output");
        Element first = Services.child(reply, "output");
        if (output != null && (records.size() > 1 || first != null)) {
            String session = request.getAttribute("session");
            try {
                byte[] data = records.size() > 1 ? records.get(1).data : null;
                if (data == null) {
                    try (InputStream in = new URL(base + PageRequests.OUTPUT_PATH + "?_skey=" + session + "&id="
                            + first.getAttribute("id")).openStream()) {
                        data = in.readAllBytes();
                    }
                }
                Files.write(new File(output).toPath(), data);
            } catch (IOException e) {
                throw new Services.Fault("arc.mf.dti.Agent$ExIO", "Could not write the output to " + output + ": "
                        + e.getMessage());
            }
        }
        StringBuilder content = new StringBuilder();
        for (Node n = reply.getFirstChild(); n != null; n = n.getNextSibling()) {
            content.append(Services.toXml(n));
        }
        return content.toString();
    }

    private static byte[] post(String url, String contentType, byte[] body, String cookie) throws Services.Fault {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            if (cookie != null && !cookie.isEmpty()) {
                c.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new Services.Fault("arc.mf.dti.Agent$ExConnect", "Could not reach the server at " + url + ": "
                    + e.getMessage());
        }
    }

    /**
     * The reply element of a reply XML.
     */
    private static Element parse(byte[] xml) throws Services.Fault {
        Element reply = Services.child(Services.parse(new ByteArrayInputStream(xml), "arc.mf.dti.Agent$ExConnect"),
                "reply");
        if (reply == null) {
            throw new Services.Fault("arc.mf.dti.Agent$ExConnect", "Not a reply from the server: "
                    + new String(xml, StandardCharsets.UTF_8));
        }
        return reply;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AgentStub PORT");
            System.exit(2);
        }
        AgentStub agent = new AgentStub(Integer.parseInt(args[0]));
        System.out.println("local agent on 127.0.0.1:" + agent.getPort());
        Thread.currentThread().join();
    }
}
