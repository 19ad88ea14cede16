package app.util;

import arc.ServerListener;

/**
 * The compile listener for the session of an import, under the name the app classes use.
 */
public class SessionListener extends ServerListener {

    public SessionListener(ServerSession session) {
        // The cast throws ClassCastException unless the session is an arc.ServerConnection; a null
        // session passes it.
        super((arc.ServerConnection) session);
    }
}
