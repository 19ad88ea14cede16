package arc;

import arc.message.DimeRecord;

import java.io.IOException;

public interface Reply {

    /**
     * Whether there are stream handles left to process.
     * 
     */
    boolean hasMore();

    /**
     * Gets the next stream handle. If there are no more handles, simply returns null.
     * 
     * @return The next stream handle.
     */
    StreamHandle nextRecord() throws DimeRecord.ExInvalidDIMEFormat,
            IOException;

    /**
     * Closes the request, skipping the processing of each remaining stream
     * handle and closing the remaining input streams.
     */
    void close() throws DimeRecord.ExInvalidDIMEFormat, IOException;

    /**
     * Request returns the count of handles not yet taken; DimeReader returns 0 after the last
     * record and -1 while the count left is unknown.
     */
    int getPosition();

    /**
     * Request ignores this and always reports false.
     */
    void setLastChunk(boolean b);

    boolean isLastChunk();

    /**
     * The content the reply carries next: its next record.
     */
    default StreamHandle content() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        return nextRecord();
    }

    /**
     * Done with the reply: the records left are skipped.
     */
    default void release() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        close();
    }
}
