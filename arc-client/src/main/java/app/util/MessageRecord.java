package app.util;

import arc.Stream;
import arc.StreamHandle;

/**
 * One record of a reply: arc.StreamHandle under the names the app classes use.
 */
public class MessageRecord extends StreamHandle
{
    /**
     * @param mode 1, or 3 when the record's flags have bit 0 set.
     */
    public MessageRecord(int type, String mimeType, Stream source, int mode)
    {
        // The record length is read from source.size() once, when the record is built.
        super(type, mimeType, source, source.size(), mode);
    }

    public void setContext(Object context)
    {
        setHeaders(context);
    }
}
