/*
 * Reads a sequence of framed records from a network stream. Each call to next reads a 16-byte
 * header and then an optional MIME type, and wraps the body in a fixed-length or chunked source
 * over the same stream. Because of this, a record's body must be consumed or discarded before the
 * following header is read. The count carried in each header drives hasNext, and skipRemaining
 * drains whatever is left.
 */
package app.util;

import arc.Stream;
import arc.ThrottledInput;
import arc.message.DimeRecord;
import arc.network.ExEOS;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ResponseReader implements MessageReader
{

    public ResponseReader(InputStream in)
    {
        this.stream = new NetworkInputStream(in);
        // -1 means no header has been read yet, so hasNext reports true until the first record
        // says how many follow.
        remaining = -1;
        records = null;
        dimeHdr = new byte[16];
        curr = null;
        cancelCheck = null;
    }

    @Override
    public boolean hasNext()
    {
        if (remaining == -1)
            return true;
        if (remaining > 0)
            return true;
        else
            return false;
    }

    @Override
    public MessageRecord next()
    {
        try
        {
            if (!hasNext())
                return null;
            byte version;
            byte flags;
            long dataLength;
            String mimeType;
            readHeader();
            int pos = 0;
            // Header layout as decoded here: version byte, flags byte, 8-byte data length, 4-byte
            // remaining count, 2-byte MIME length; 1+1+8+4+2 gives the 16 bytes read.
            version = ByteDecoder.readByte(dimeHdr, pos++);
            if (version != 1)
                throw new Exception("Unsupported network protocol version (" + version + ") received from server.");
            flags = ByteDecoder.readByte(dimeHdr, pos++);
            dataLength = ByteDecoder.readLong(dimeHdr, pos);
            pos += 8;
            // After this record, hasNext is true only while this count is above zero; a header
            // carrying 0 ends the sequence.
            remaining = ByteDecoder.readInt(dimeHdr, pos);
            pos += 4;
            short mimeLength = ByteDecoder.readShort(dimeHdr, pos);
            pos += 2;
            if (mimeLength == 0)
                mimeType = "content/unknown";
            else
            {
                byte mime[];
                // Short types reuse the header buffer, since its fields have already been decoded.
                if (mimeLength <= dimeHdr.length)
                    mime = dimeHdr;
                else
                    mime = new byte[mimeLength];
                readFully(mime, mimeLength);
                mimeType = new String(mime, 0, mimeLength, "UTF-8");
            }
            Stream is;
            // A length of -1 marks a chunked body of unknown size.
            if (dataLength == -1L)
                is = new StreamInputSource(new ChunkedInputStream(stream));
            else
                is = new SizedInputSource(stream, dataLength);
            if (cancelCheck != null)
                is = new ThrottledInput(cancelCheck, is, true);
            int linkFlag = 1;
            // Bit 0 of the flags selects link flag 3 instead of 1.
            if ((flags & 1) == 1)
                linkFlag = 3;
            MessageRecord m = new MessageRecord(1, mimeType, is, linkFlag);
            // When a context list is present, its objects are assigned to records in order, and
            // the list is dropped once each has been used.
            if (records != null)
            {
                Object context = records.get(rec++);
                m.setContext(context);
                if (rec == records.size())
                    records = null;
            }
            curr = m;
            return m;
        }
        catch (Throwable t)
        {
            // Checked failures, such as end of stream or an unsupported version, propagate
            // unchanged even though next declares none.
            throw sneakyThrow(t);
        }
    }

    private void readHeader()
            throws IOException
    {
        readFully(dimeHdr, 16);
    }

    private void readFully(byte buf[], int len)
            throws IOException
    {
        int off = 0;
        for (int n = 0; off < len; off += n)
        {
            n = stream.read(buf, off, len - off);
            if (n == -1)
                throw new ExEOS();
        }

    }

    @Override
    public int remaining()
    {
        return remaining;
    }

    @Override
    public void setEndOfInput(boolean bool)
    {
        eoi = bool;
    }

    @Override
    public boolean isEndOfInput()
    {
        return eoi;
    }

    @Override
    public void skipRemaining()
            throws DimeRecord.ExInvalidDIMEFormat, IOException
    {
        // The current record's body is discarded first so the next header is read from the right
        // stream position.
        if (curr != null)
            curr.discard();
        for (MessageRecord next = next(); next != null; next = next())
            next.discard();

    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private InputStream stream;
    private int remaining;
    private List records;
    private int rec;
    private byte dimeHdr[];
    private boolean eoi = false;
    private MessageRecord curr;
    private arc.CancelCheck cancelCheck;
}
