package arc.mf.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stub.AgentStub;
import stub.ServerStub;
import stub.Services;

/**
 * Runs the server and agent stand-ins in the GWT tests' server, on ephemeral loopback ports. Under
 * its path, "/ports" answers "AGENT_PORT SERVER_PORT"; any other path is passed to the server
 * stand-in's HTTP port, so the test page reaches the server as its own (same origin, cookies).
 * The server holds the asset /gwt/hello.txt ("hello", text/plain).
 */
public class StubsServlet extends HttpServlet {

    private ServerStub server;
    private int serverPort;
    private AgentStub agent;

    @Override
    public void init() {
        try {
            server = new ServerStub();
            serverPort = server.startHttp(0);
            agent = new AgentStub(0);
            server.services.respond(List.of(
                    new Services.Content("text/xml", ("<request><service name=\"asset.create\"><namespace create=\"true\">"
                            + "/gwt</namespace><name>hello.txt</name></service></request>").getBytes(StandardCharsets.UTF_8)),
                    new Services.Content("text/plain", "hello".getBytes(StandardCharsets.UTF_8))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void destroy() {
        agent.close();
        try {
            server.close();
        } catch (IOException e) {
            // stopping anyway
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        if ("/ports".equals(path)) {
            resp.setContentType("text/plain");
            resp.getWriter().print(agent.getPort() + " " + serverPort);
            return;
        }
        String query = req.getQueryString();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serverPort + path
                + (query == null ? "" : "?" + query)).openConnection();
        c.setRequestMethod(req.getMethod());
        for (String h : new String[] { "Content-Type", "Cookie" }) {
            if (req.getHeader(h) != null) {
                c.setRequestProperty(h, req.getHeader(h));
            }
        }
        if (req.getMethod().equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream(); InputStream in = req.getInputStream()) {
                in.transferTo(out);
            }
        }
        resp.setStatus(c.getResponseCode());
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(h.getKey()) || "Content-Type".equalsIgnoreCase(h.getKey())) {
                for (String v : h.getValue()) {
                    resp.addHeader(h.getKey(), v);
                }
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                OutputStream out = resp.getOutputStream()) {
            if (in != null) {
                in.transferTo(out);
            }
        }
    }
}
