package arc.mf.client.xhr;

/**
 * The request did not get a reply: the peer could not be reached or answered with an HTTP error.
 */
public class ExCommunicationFailure extends Throwable {

    /**
     * This extends Throwable directly, so it is a checked throwable and not an Exception.
     */
    public ExCommunicationFailure(String message) {
        super(message);
    }
}
