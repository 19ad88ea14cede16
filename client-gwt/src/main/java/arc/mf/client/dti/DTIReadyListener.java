package arc.mf.client.dti;

/**
 * Told whether the local agent was found.
 */
public interface DTIReadyListener {

    /**
     * The agent could not be reached.
     */
    public void failed(String reason);

    /**
     * The agent answered and takes requests.
     */
    public void activated();

    /**
     * The agent stopped answering.
     */
    public void deactivated();
}
