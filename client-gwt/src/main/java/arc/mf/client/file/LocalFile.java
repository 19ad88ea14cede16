package arc.mf.client.file;

/**
 * A file or directory on the user's machine: a browser file, a dropped directory or a path known
 * to the local agent.
 */
public interface LocalFile {

    /**
     * Selects the files a listing returns.
     */
    public interface Filter {
    }

    /**
     * True when the file is held by the browser (not a path the local agent can reach).
     */
    public boolean isBrowserObject();

    /**
     * For a browser file this is only its name; for LocalFilePath it is the stored path.
     */
    public String path();

    /**
     * Can be null, which LocalFilePath always returns.
     */
    public String name();

    public boolean isDirectory();

    public boolean isFile();

    public String description();

    public long length();

    public long lastModified();

    public boolean canWrite();

    public String iconURL(int size);

    /**
     * Lists the files of a directory from index start up to end, passing them to fh.
     */
    public void files(Filter filter, long start, long end, FileHandler fh);

    /**
     * Tells the file it has been used and may release what it holds.
     */
    public void consumed();
}
