/*
 * Session record holding a server connection and its creation time; closed starts false, and
 * isClosed returns that flag without checking the connection.
 */
package arc;

public class ConnectionHandle implements Session {

    private ServerConnection connection;
    private long createdAt;
    private boolean closed;

    protected ConnectionHandle(ServerConnection connection, long createdAt) {
        this.connection = connection;
        this.createdAt = createdAt;
        this.closed = false;
    }

    public boolean isClosed() {
        return this.closed;
    }
}
