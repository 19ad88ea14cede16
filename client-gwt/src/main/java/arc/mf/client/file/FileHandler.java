package arc.mf.client.file;

import java.util.List;

/**
 * Receives one page of the files of a directory.
 */
public interface FileHandler {

    /**
     * @param start
     *            Index of the first file of the page.
     * @param end
     *            Index after the last file asked for.
     * @param total
     *            Total number of files in the directory.
     * @param files
     *            The files, or null when there are none.
     */
    public void process(long start, long end, long total, List<LocalFile> files);
}
