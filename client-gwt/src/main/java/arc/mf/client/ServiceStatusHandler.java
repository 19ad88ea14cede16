package arc.mf.client;

import arc.mf.client.xml.XmlElement;

/**
 * Receives the status of a running service request.
 */
public interface ServiceStatusHandler {

    /**
     * @param status
     *            The status reported by the server, or null when the request has no sequence id.
     */
    public void status(XmlElement status);
}
