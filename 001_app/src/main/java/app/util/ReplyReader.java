package app.util;

import arc.Reply;
import arc.StreamHandle;
import arc.message.DimeRecord;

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
    public MessageRecord next()
    {
        try
        {
            StreamHandle record = reply.nextRecord();
            if (record == null)
                return null;
            MessageRecord result = new MessageRecord(record.type(), record.mimeType(), record.open(), record.mode());
            result.setContext(record.getHeaders());
            return result;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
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
        reply.close();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    private final Reply reply;
}
