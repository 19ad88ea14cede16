package app.util;

/**
 * The per-item import settings under the names the app classes use; arc.FileInfo implements it.
 */
public interface FileMetadata {

    /**
     * The content length, or -1 when there is no content.
     */
    long getLength();

    String getName();
}
