package stub;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the data-management server, on loopback only. Usage:
 * <pre>
 *   ServerStub [--plain PORT] [--http PORT] [--ssl PORT] [--trust FILE] [--web DIR]
 * </pre>
 * --plain starts the plain framing on PORT (0 picks a free port), --http the HTTP framing (DIME
 * POSTs), --ssl the HTTP framing over TLS with a key made at start, whose certificate goes to the
 * trust store FILE of a --trust before it. The HTTP ports also answer
 * the GWT library (see PageRequests), and --web DIR serves the files of DIR (the GWT example). The ports it listens on are
 * printed; it runs until killed. Tests start it in-process with the constructor and stop it
 * with close().
 */
public class ServerStub implements Closeable {

    public final Store store = new Store();
    public final Services services = new Services(store);
    private final List<Closeable> ports = new ArrayList<Closeable>();
    /**
     * What the HTTP ports answer for the GWT library and its pages.
     */
    public final PageRequests pages = new PageRequests(services);

    /**
     * Starts the plain framing on the loopback port and returns the port it listens on.
     */
    public int startPlain(int port) throws IOException {
        PlainPort p = new PlainPort(port, services);
        ports.add(p);
        return p.getPort();
    }

    /**
     * Starts the HTTP framing on the loopback port and returns the port it listens on.
     */
    public int startHttp(int port) throws IOException {
        HttpPort p = new HttpPort(port, services, pages, null);
        ports.add(p);
        return p.getPort();
    }

    /**
     * Starts the HTTP framing over TLS, with a new self-signed key, on the loopback port and
     * returns the port it listens on. The key's certificate goes to trustStore unless it is null.
     */
    public int startSsl(int port, java.io.File trustStore) throws Exception {
        HttpPort p = new HttpPort(port, services, pages, HttpPort.selfSignedContext(trustStore));
        ports.add(p);
        return p.getPort();
    }

    @Override
    public void close() throws IOException {
        for (Closeable p : ports) {
            p.close();
        }
        ports.clear();
    }

    public static void main(String[] args) throws Exception {
        ServerStub stub = new ServerStub();
        java.io.File trustStore = null;
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (i + 1 >= args.length) {
                usage("missing port after " + opt);
            }
            if (opt.equals("--web")) {
                stub.pages.setWebRoot(new java.io.File(args[++i]));
                continue;
            }
            if (opt.equals("--trust")) {
                trustStore = new java.io.File(args[++i]);
                continue;
            }
            int port = Integer.parseInt(args[++i]);
            if (opt.equals("--plain")) {
                System.out.println("plain framing on 127.0.0.1:" + stub.startPlain(port));
            } else if (opt.equals("--http")) {
                System.out.println("HTTP framing on 127.0.0.1:" + stub.startHttp(port));
            } else if (opt.equals("--ssl")) {
                System.out.println("HTTP framing over SSL on 127.0.0.1:" + stub.startSsl(port, trustStore));
            } else {
                usage("unknown option " + opt);
            }
        }
        if (stub.ports.isEmpty()) {
            usage("no port given");
        }
        Thread.currentThread().join();
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: ServerStub [--plain PORT] [--http PORT] [--ssl PORT] [--trust FILE] [--web DIR]");
        System.exit(2);
    }
}
