/*
 * Holds an ordered list of stream handles as an outgoing request and also serves them back as a
 * reply through a forward-only cursor. hasMore, nextRecord and getPosition all work from the same
 * index, so getPosition is the count of handles not yet taken. close discards every handle, taken
 * or not, unless suspend has deferred it; each suspend call cancels exactly one later close. The
 * attempt counter is kept separately for callers that resend the request.
 */
package arc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Request implements Reply {

    /**
     * Handles are kept in insertion order; the index points at the next one nextRecord returns.
     */
    private List records = new ArrayList(2);

    private int index;

    private int mode;

    private int flags = 0;

    /**
     * Number of pending suspend calls, each consumed by one close.
     */
    private int suspendDepth = 0;

    private List closeables;

    private int attempts;

    public Request() {
        this(0, 0);
    }

    /**
     * Create an empty, new request.
     */
    public Request(int mode, int flags) {
        this.mode = mode;
        this.flags = flags;
        this.suspendDepth = 0;
    }

    /**
     * How many times this request has been sent, counting the send in progress.
     */
    public int attemptCount() {
        return attempts;
    }

    /**
     * Counts one more send of this request.
     */
    public void nextAttempt() {
        attempts++;
    }

    public void add(StreamHandle r) {
        records.add(r);
    }

    public Iterator iterator() {
        return records.iterator();
    }
    
    public int size() {
        return records.size();
    }
    
    @Override
    public boolean hasMore() {
        // Records added after some were taken are still reached, because size is checked on each
        // call.
        return (index < size());
    }
    
    @Override
    public StreamHandle nextRecord() {
        if (!hasMore())
            return null;
        return (StreamHandle) records.get(index++);
    }
    
    @Override
    public void close() {
        // Each suspend call makes one close return without discarding or releasing anything.
        if (suspendDepth > 0) {
            suspendDepth--;
            return;
        }
        Iterator i = records.iterator();
        while (i.hasNext()) {
            StreamHandle record = (StreamHandle) i.next();
            // A failing discard is ignored so every remaining handle still gets its discard
            // attempt.
            try {
                record.discard();
            } catch (Throwable e) {
            }
        }
        closeResources();
    }
    
    public void suspend() {
        suspendDepth++;
    }

    @Override
    public int getPosition() {
        // With three handles and one taken this returns 2; it reaches 0 when all are taken.
        return records.size() - index;
    }

    @Override
    public void setLastChunk(boolean b) {
    }

    @Override
    public boolean isLastChunk() {
        return false;
    }

    private void closeResources() {
        if (closeables == null) {
            return;
        }
        for (Iterator i = closeables.iterator(); i.hasNext();) {
            Releasable r = (Releasable) i.next();
            r.release();
        }
    }

}
