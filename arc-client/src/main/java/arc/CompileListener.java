package arc;

/**
 * Hears what a compile does with each file.
 */
public interface CompileListener {

    /** A file is about to be checked against its term. */
    public void fileStarted(Term term, String file, long size);

    /** A file is still changing; called on every poll of the settle wait. */
    public void fileFinished(Term term, String file, long size);

    /** A file is being added to an archive. */
    public void fileSkipped(Term term, String file, long size);

    /** The term did not accept the file, or the compiler did not take it. */
    public void fileRejected(Term term, String file, long size);

    /** Bytes moved. */
    public void progress(long bytes);

    /** A file that no longer exists or cannot be read was left out of an archive. */
    public void itemIgnored(Term term, String file);

    /** A file was imported. */
    public void fileDone(Term term, String file, long size);

    /** A transient failure; the item is retried after a pause. */
    public void error(Term term, String file, Throwable error);

    /** The pause after a transient failure is over and the item is tried again. */
    public void itemResumed(Term term, String file);
}
