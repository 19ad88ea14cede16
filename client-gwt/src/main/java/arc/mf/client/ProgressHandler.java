package arc.mf.client;

/**
 * Optional callback to receive transfer progress.
 */
public interface ProgressHandler {

    /**
     * Callback to indicate transfer progress.
     * 
     * @param bytesRead
     *            Number of bytes transferred
     * 
     * @param bytesTotal
     *            Total number of bytes to transfer
     */
    public void progress(long bytesRead, long bytesTotal);
}
