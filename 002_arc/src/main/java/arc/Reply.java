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
     * Request returns the count of handles not yet taken; DimeReader returns a value that falls by
     * one per record.
     */
    int getPosition();

    /**
     * Request ignores this and always reports false.
     */
    void setLastChunk(boolean b);

    boolean isLastChunk();
}
