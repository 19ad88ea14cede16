/*
 * Presents one DIME record's payload as a Stream, passing sizes and reads through to the record.
 * Closing discards the record and clears the reference, after which size and remaining report 0
 * and a second close does nothing.
 */
package arc;

import arc.message.DimeRecord;
import arc.network.ExIO;

import java.io.IOException;

class DimeRecordStream extends Stream {

    public DimeRecordStream(DimeRecord record) {
        this.record = record;
    }

    @Override
    public long size() {

        if (record == null)
            return 0;
        // Full payload length of the record, independent of how much has been read.
        return record.dataLength();
    }

    @Override
    public long remaining() {
        if (record == null)
            return 0;
        return record.remainingDataLength();
    }

    @Override
    public void close() throws IOException {
        try {
            if (record == null)
                return;
            // Any failure while discarding, including unchecked errors, is rethrown as IOException
            // carrying only the message.
            record.discard();
            record = null;
        } catch (Throwable e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public int read() throws IOException {
        return record.read();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws ExIO {
        try {
            return record.read(buf, off, len);
        } catch (IOException e) {
            // The checked IOException from the record is rewrapped as ExIO, which this override
            // declares.
            throw new ExIO(e.getMessage());
        }
    }

    private DimeRecord record;
}
