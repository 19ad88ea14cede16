package arc;

/**
 * The listener an asset compile registers for the connection it imports through. Progress goes
 * to the server through the sink's named task, so the file events need nothing more here.
 */
public class ServerListener implements CompileListener {

    /**
     * This field is the only state the listener has. Every file and progress event below is
     * deliberately left empty.
     */
    private final ServerConnection connection;

    public ServerListener(ServerConnection connection) {
        this.connection = connection;
    }

    /**
     * Lets the compile find the connection it is importing through.
     */
    public ServerConnection getConnection() {
        return this.connection;
    }

    public void fileStarted(Term term, String file, long size) {
    }

    public void fileFinished(Term term, String file, long size) {
    }

    public void fileSkipped(Term term, String file, long size) {
    }

    public void fileRejected(Term term, String file, long size) {
    }

    public void progress(long bytes) {
    }

    public void itemIgnored(Term term, String file) {
    }

    public void fileDone(Term term, String file, long size) {
    }

    public void error(Term term, String file, Throwable error) {
    }

    public void itemResumed(Term term, String file) {
    }
}
