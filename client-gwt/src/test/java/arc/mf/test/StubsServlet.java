package arc.mf.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stub.AgentStub;
import stub.ServerStub;
import stub.Services;

/**
 * Runs the server and agent stand-ins in the GWT tests' server, on ephemeral loopback ports. Under
 * its path, "/ports" answers "AGENT_PORT SERVER_PORT CLOSED_PORT PROXY_PORT INPUT_PATH": nothing
 * listens on the third; the fourth is a proxy that asks for credentials (407) and, given some,
 * accepts the CONNECT and closes the tunnel at once, so nothing answers through it; the fifth is a
 * local file holding "from the agent", for the agent to send as an input. Any other path is passed to the server stand-in's HTTP port. Its start also maps the
 * server's own paths (/mflux/*) of the tests' server to the stand-in, so the test page (and the
 * agent, given the page's address) reaches the server as the page's own: same origin, cookies.
 * The server holds the asset /gwt/hello.txt ("hello", text/plain).
 */
public class StubsServlet extends HttpServlet {

    private ServerStub server;
    private int serverPort;
    private AgentStub agent;
    private int closedPort;
    private ServerSocket proxy;
    private Path input;

    @Override
    public void init() {
        try {
            server = new ServerStub();
            // Port 0 lets the system pick a free port; startHttp returns the one it bound, which
            // /ports reports.
            serverPort = server.startHttp(0);
            agent = new AgentStub(0);
            // A fresh temp file for each start; destroy deletes it.
            input = Files.writeString(Files.createTempFile("agent-input", ".txt"), "from the agent");
            // The socket only finds a free port and is closed at once, so nothing listens on
            // closedPort afterwards unless another process takes it.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = s.getLocalPort();
            }
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // A daemon thread, so it never keeps the JVM alive; destroy closes the socket, which
            // makes accept throw and the loop return.
            Thread t = new Thread(this::proxy, "proxy");
            t.setDaemon(true);
            t.start();
            ((ServletContextHandler) ContextHandler.getContextHandler(getServletContext()))
                    .addServlet(new ServletHolder(new HttpServlet() {

                        @Override
                        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                            forward(req.getServletPath() + req.getPathInfo(), req, resp);
                        }
                    }), "/mflux/*");
            server.services.respond(List.of(
                    new Services.Content("text/xml", ("<request><service name=\"asset.create\"><namespace create=\"true\">"
                            + "/gwt</namespace><name>hello.txt</name></service></request>").getBytes(StandardCharsets.UTF_8)),
                    new Services.Content("text/plain", "hello".getBytes(StandardCharsets.UTF_8))));
        } catch (IOException e) {
            // A failure here fails the servlet's init, so the tests stop at start rather than on a
            // port that was never opened.
            throw new IllegalStateException(e);
        }
    }

    private void proxy() {
        while (true) {
            try (Socket s = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                boolean auth = false;
                // Reads the request line and headers up to the blank line; any body is left
                // unread.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // Any Basic credentials pass; their value is not checked.
                    auth |= line.startsWith("Proxy-Authorization: Basic ");
                }
                // The try block then closes the socket, so even after a 200 the tunnel carries
                // nothing.
                s.getOutputStream().write((auth ? "HTTP/1.1 200 Connection established\r\n\r\n"
                        : "HTTP/1.1 407 Proxy Authentication Required\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // An IOException on one connection only drops that connection; only a closed
                // server socket ends the loop.
                if (proxy.isClosed()) {
                    return;
                }
            }
        }
    }

    @Override
    public void destroy() {
        agent.close();
        try {
            proxy.close();
            server.close();
            Files.delete(input);
        } catch (IOException e) {
            // stopping anyway
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        if ("/ports".equals(path)) {
            resp.setContentType("text/plain");
            // Space-separated, in the order the class comment gives; input prints as the temp
            // file's path.
            resp.getWriter().print(agent.getPort() + " " + serverPort + " " + closedPort + " " + proxy.getLocalPort() + " " + input);
            return;
        }
        forward(path, req, resp);
    }

    private void forward(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String query = req.getQueryString();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serverPort + path
                + (query == null ? "" : "?" + query)).openConnection();
        c.setRequestMethod(req.getMethod());
        // Only these two headers are passed on; Cookie carries the page's session to the server.
        for (String h : new String[] { "Content-Type", "Cookie" }) {
            if (req.getHeader(h) != null) {
                c.setRequestProperty(h, req.getHeader(h));
            }
        }
        // Only a POST's body is forwarded; other methods are sent without one.
        if (req.getMethod().equals("POST")) {
            byte[] body = req.getInputStream().readAllBytes();
            // test.unforwarded never reaches the server, which so sees its abort first (testAbort).
            if (new String(body, StandardCharsets.UTF_8).contains("name=\"test.unforwarded\"")) {
                // Returning without writing leaves the page an empty answer with the container's
                // default status.
                return;
            }
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        resp.setStatus(c.getResponseCode());
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            // Only Set-Cookie and Content-Type come back, so the server's cookies are set for the
            // tests' server's origin.
            if ("Set-Cookie".equalsIgnoreCase(h.getKey()) || "Content-Type".equalsIgnoreCase(h.getKey())) {
                for (String v : h.getValue()) {
                    resp.addHeader(h.getKey(), v);
                }
            }
        }
        // For a status of 400 or more, getInputStream throws and the body is in the error stream,
        // which may be null.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                OutputStream out = resp.getOutputStream()) {
            if (in != null) {
                in.transferTo(out);
            }
        }
    }
}
