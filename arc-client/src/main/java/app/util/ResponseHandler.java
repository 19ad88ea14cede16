package app.util;

/**
 * Handler of arc.mf server responses.
 *
 */
public interface ResponseHandler
{
    /**
     * Receives one server response; nothing is returned, so an implementation must keep any
     * outcome itself.
     */
    public abstract void handle(ServerResponse response);
}
