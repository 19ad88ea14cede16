package arc.mf.client;

import arc.mf.client.xml.XmlElement;

import java.util.List;

/**
 * Receives the outcome of a service request: the reply document and its outputs, or the error.
 */
public interface ResponseHandler {

    /**
     * @param xe
     *            The result element of the reply.
     * @param outputs
     *            The outputs of the service, or null when there are none.
     */
    public void processResponse(XmlElement xe, List<Output> outputs);

    /**
     * Called instead of processResponse when the request fails; t carries the cause.
     */
    public void processError(Throwable t);
}
