/*
 * Turns a DIME message on a data stream into a sequence of stream handles, one record at a time.
 * The stream is shared by all records: hasMore and nextRecord track the first record, the current
 * record and its message-end flag, so records must be taken in order. Each record's DIME type
 * format is mapped to a handle type and MIME string, and its payload is exposed through a
 * DimeRecordStream. close drains the rest of the message by discarding the current record and then
 * each remaining record.
 */
package arc;

import arc.message.DimeRecord;
import arc.network.ExIO;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class DimeReader implements Reply {

    public DimeReader(DataInputStream stream) {
        this.stream = stream;
    }

    @Override
    public boolean hasMore() {
        // Before any record is read more is assumed; afterwards the reader continues until a
        // record carries the message-end flag.
        if (stream == null)
            return false;
        if (first)
            return true;
        if (currentRecord == null)
            return false;
        if (currentRecord.isMessageEnd())
            return false;
        return true;
    }

    @Override
    public StreamHandle nextRecord() throws DimeRecord.ExInvalidDIMEFormat,
            IOException {
        // Past the message end, or with no stream, this returns null instead of touching the
        // stream.
        if (!hasMore())
            return null;
        try {
            currentRecord = new DimeRecord(stream);
        } catch (IOException e) {
            // A failed read clears the first-record flag, so the next hasMore decides from the
            // current record instead of always reporting more.
            first = false;
            throw new ExIO(e.getMessage());
        }
        if (first) {
            // Only the first record of a message must carry the message-begin flag; a missing flag
            // fails the whole reply.
            if (!currentRecord.isMessageBegin())
                throw new DimeRecord.ExInvalidDIMEFormat(
                        "Expected beginning of DIME record.");
            first = false;
        }
        int type = currentRecord.typeFormat();
        String mime = currentRecord.type();
        // map the DIME type format to a stream handle type
        switch (type) {
        case DimeRecord.TYPE_UNCHANGED:
            throw new DimeRecord.ExInvalidDIMEFormat(
                    "The first chunk of a record cannot be of type UNCHANGED.");
        case DimeRecord.TYPE_MEDIA:
            type = 1;
            break;
        case DimeRecord.TYPE_URI:
            type = 2;
            break;
        case DimeRecord.TYPE_UNKNOWN:
            throw new DimeRecord.ExInvalidDIMEFormat(
                    "Payloads of unknown type not supported.");
        case DimeRecord.TYPE_NONE:
            type = 1;
            mime = "application/octet-stream";
            break;
        }
        Stream s = new DimeRecordStream(currentRecord);
        if (filter != null)
            s = new ThrottledInput(filter, s,true);
        StreamHandle record = new StreamHandle(type, mime, s);
        if (extraHeaders != null) {
            // Header sets are handed out in order, one per record, and the vector is dropped once
            // each set has been used.
            record.setHeaders(extraHeaders.get(extraHeaderIndex++));
            if (extraHeaderIndex == extraHeaders.size())
                extraHeaders = null;
        }
        // -1 while the count left is unknown, 0 once the last record has been returned.
        position = currentRecord.isMessageEnd() ? 0 : -1;
        return record;
    }

    @Override
    public void close() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        if (currentRecord != null) {
            // The current record is discarded first so the stream is positioned at the next record
            // header before draining.
            currentRecord.discard();
        }
        while (hasMore()) {
            // Each remaining record is read only to be discarded.
            nextRecord().discard();
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    private boolean first = true;

    private DataInputStream stream;

    private DimeRecord currentRecord = null;

    private Vector extraHeaders = null;

    private int extraHeaderIndex = 0;

    private int position = -1;

    @Override
    public void setLastChunk(boolean lastChunk) {
        this.lastChunk = lastChunk;
    }

    @Override
    public boolean isLastChunk() {
        return lastChunk;
    }

    private boolean lastChunk = false;

    private CancelCheck filter = null;
}
