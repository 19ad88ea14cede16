package arc.mf.client;

/**
 * Routes a service request to a named server behind the one the client is connected to.
 */
public interface ServerRoute {

    /**
     * The name of the server the request is routed to.
     */
    public String target();
}
