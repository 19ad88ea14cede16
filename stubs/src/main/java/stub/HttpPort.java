package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the server's HTTP port (and, given a TLS context, its SSL port). The Java client
 * POSTs each message as DIME records (Content-Type application/dime): the request XML, then its
 * inputs; the answer is the reply XML and the outputs, as DIME records too. Services are those of
 * the plain port.
 */
public class HttpPort implements Closeable {

    static final String DIME = "application/dime";

    private final HttpServer server;
    private final Services services;
    private final PageRequests pages;
    private final ExecutorService executor;

    /**
     * Listens on the loopback port (0 picks a free one); over TLS when ssl is given. Also answers
     * the requests of the GWT library and its pages.
     */
    public HttpPort(int port, Services services, PageRequests pages, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl == null) {
            this.server = HttpServer.create(address, 50);
        } else {
            HttpsServer https = HttpsServer.create(address, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            this.server = https;
        }
        this.services = services;
        this.pages = pages;
        this.executor = start(server, "http-port", this::handle);
    }

    /**
     * Starts an HTTP server that hands every request to the handler on daemon threads of the
     * returned pool.
     */
    static ExecutorService start(HttpServer server, String threadName, HttpHandler handler) {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", handler);
        server.start();
        return executor;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (ex.getRequestMethod().equals("POST") && type != null && type.startsWith(DIME)) {
                dime(ex);
            } else if (pages.handle(ex)) {
                // answered: the GWT library's XML POSTs, outputs and page files
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            System.err.println("http port: " + e.getMessage());
            throw e;
        } finally {
            ex.close();
        }
    }

    private void dime(HttpExchange ex) throws IOException {
        List<Services.Content> reply = services.respond(read(ex.getRequestBody()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, reply);
        PageRequests.send(ex, 200, DIME, body.toByteArray());
    }

    /**
     * Reads a message's DIME records, from the one with MB to the one with ME. Each chunk header
     * is 12 bytes: version 1 in the top 5 bits and the MB (4), ME (2) and CF (1) flags, the type
     * format in the top 4 bits, then the options, id and type lengths (16 bits) and the data
     * length (32 bits); options, id, type and data follow, each padded to 4 bytes. A chunked
     * record (CF) continues in the following chunks. Bytes are read, never skipped: the
     * server's request body passes skip to the raw connection, past its chunk decoding.
     */
    static List<Services.Content> read(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        List<Services.Content> records = new ArrayList<Services.Content>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String type = null;
        int flags;
        do {
            flags = in.readUnsignedByte();
            if (flags >>> 3 != 1) {
                throw new IOException("Unsupported DIME version " + (flags >>> 3));
            }
            in.readUnsignedByte();
            int options = in.readUnsignedShort();
            int id = in.readUnsignedShort();
            int typeLength = in.readUnsignedShort();
            long length = in.readInt() & 0xFFFFFFFFL;
            boolean first = type == null;
            if (first && (records.isEmpty() != ((flags & 4) != 0))) {
                throw new IOException("MB must be set on the first DIME record only");
            }
            in.readNBytes(padded(options) + padded(id));
            byte[] t = in.readNBytes(padded(typeLength));
            if (first) {
                type = new String(t, 0, typeLength, StandardCharsets.UTF_8);
            }
            data.write(in.readNBytes((int) length));
            in.readNBytes((int) (padded(length) - length));
            if ((flags & 1) == 0) {
                records.add(new Services.Content(type, data.toByteArray()));
                data.reset();
                type = null;
            }
        } while ((flags & 3) != 2);
        return records;
    }

    private static int padded(long length) {
        return (int) ((length + 3) & ~3L);
    }

    /**
     * Writes the records as DIME, one chunk each, MB on the first and ME on the last.
     */
    static void write(OutputStream out, List<Services.Content> records) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        for (int i = 0; i < records.size(); i++) {
            Services.Content c = records.get(i);
            byte[] type = c.mimeType.getBytes(StandardCharsets.UTF_8);
            d.writeByte(1 << 3 | (i == 0 ? 4 : 0) | (i == records.size() - 1 ? 2 : 0));
            d.writeByte(1 << 4);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(type.length);
            d.writeInt(c.data.length);
            d.write(Arrays.copyOf(type, padded(type.length)));
            d.write(Arrays.copyOf(c.data, padded(c.data.length)));
        }
        d.flush();
    }

    /**
     * A TLS context with a new self-signed key for localhost and 127.0.0.1, made by the JDK's
     * keytool into a temporary key store that is deleted once read. Given a trust store file, the
     * key's certificate is written there (JKS, readable without a password) for clients to trust.
     */
    public static SSLContext selfSignedContext(File trustStore) throws Exception {
        File file = File.createTempFile("stub-key", ".p12");
        file.delete();
        char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        try {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(password))
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore ks = KeyStore.getInstance(file, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            if (trustStore != null) {
                KeyStore trust = KeyStore.getInstance("JKS");
                trust.load(null, null);
                trust.setCertificateEntry("stub", ks.getCertificate("stub"));
                try (OutputStream out = new FileOutputStream(trustStore)) {
                    trust.store(out, password);
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } finally {
            file.delete();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
