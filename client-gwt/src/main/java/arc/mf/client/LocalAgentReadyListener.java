package arc.mf.client;

/**
 * Told when the local agent becomes available or stops being available.
 */
public interface LocalAgentReadyListener {

    /**
     * Called when the local agent becomes available; disabled is the counterpart.
     */
    public void enabled();

    public void disabled();
}
