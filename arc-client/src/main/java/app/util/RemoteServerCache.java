/*
 * Keeps one process-wide list of started, shared RemoteServer instances, looked up by host, port,
 * TLS and encryption flags.
 */
package app.util;

import arc.mf.client.RemoteServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteServerCache
{

    public RemoteServerCache()
    {
    }

    /**
     * Linear search under the class lock; a miss creates the server, marks it shared, starts it
     * and stores it, so callers passing the same four values get one instance. Entries are only
     * added here, never removed.
     */
    public static synchronized RemoteServer getServer(String host, int port, boolean tls, boolean encrypted)
    {
        if (servers == null)
            servers = new ArrayList();
        Iterator it = servers.iterator();
        do
        {
            if (!it.hasNext())
                break;
            RemoteServer server = (RemoteServer)it.next();
            if (server.getHost().equals(host) && server.getPort() == port && server.isTls() == tls
                    && server.isEncrypted() == encrypted)
                return server;
        } while (true);
        RemoteServer result = new RemoteServer(host, port, tls, encrypted);
        result.setShared(true);
        result.start();
        servers.add(result);
        return result;
    }

    private static List servers = null;

}
