package app.util;

import arc.Reply;
import arc.StreamHandle;
import arc.message.DimeRecord;

import java.io.IOException;

/**
 * The records of a reply, read one at a time: arc.Reply under the names the app classes use.
 */
public interface MessageReader extends Reply
{
    boolean hasNext();

    /**
     * The next record, or null when there are no more.
     */
    MessageRecord next();

    /**
     * The count of records after the current one; -1 before the first is read.
     */
    int remaining();

    void setEndOfInput(boolean endOfInput);

    /**
     * True when the server ends the connection after this reply.
     */
    boolean isEndOfInput();

    /**
     * Reads past the current record and every remaining one.
     */
    void skipRemaining() throws DimeRecord.ExInvalidDIMEFormat, IOException;

    @Override
    default boolean hasMore()
    {
        return hasNext();
    }

    @Override
    default StreamHandle nextRecord()
    {
        return next();
    }

    @Override
    default void close() throws DimeRecord.ExInvalidDIMEFormat, IOException
    {
        // Closing drains every remaining record, so the stream is left past the end of this reply.
        skipRemaining();
    }

    @Override
    default int getPosition()
    {
        // arc's position is the count of records after the current one, not an index from the
        // start.
        return remaining();
    }

    @Override
    default void setLastChunk(boolean b)
    {
        // arc's last-chunk flag and the end-of-input flag are one and the same.
        setEndOfInput(b);
    }

    @Override
    default boolean isLastChunk()
    {
        return isEndOfInput();
    }
}
