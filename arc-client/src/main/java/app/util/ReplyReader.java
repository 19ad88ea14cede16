/*
 * Presents an arc.Reply under the MessageReader names by forwarding each call to the wrapped
 * reply's counterpart; next also copies each record into a MessageRecord.
 */
package app.util;

import arc.Reply;
import arc.StreamHandle;
import arc.message.DimeRecord;
import lombok.SneakyThrows;

import java.io.IOException;

/**
 * A reply read under the MessageReader names (the HTTP framing's arc.DimeReader, for one).
 */
class ReplyReader implements MessageReader
{
    ReplyReader(Reply reply)
    {
        this.reply = reply;
    }

    @Override
    public boolean hasNext()
    {
        return reply.hasMore();
    }

    @Override
    @SneakyThrows
    public MessageRecord next()
    {
        StreamHandle record = reply.nextRecord();
        if (record == null)
            return null;
        // The record's stream is opened here, and MessageRecord takes the record's length from
        // that stream's size.
        MessageRecord result = new MessageRecord(record.type(), record.mimeType(), record.open(), record.mode());
        result.setContext(record.getHeaders());
        return result;
    }

    @Override
    public int remaining()
    {
        return reply.getPosition();
    }

    @Override
    public void setEndOfInput(boolean endOfInput)
    {
        reply.setLastChunk(endOfInput);
    }

    @Override
    public boolean isEndOfInput()
    {
        return reply.isLastChunk();
    }

    @Override
    public void skipRemaining() throws DimeRecord.ExInvalidDIMEFormat, IOException
    {
        // Closing the wrapped reply is how the current and remaining records are read past.
        reply.close();
    }

    private final Reply reply;
}
