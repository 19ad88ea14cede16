/*
 * Adapts a cancel check to CopyMonitor: aborted means cancelled, and the chunk limit is always
 * zero.
 */
package app.util;

class RequestPayload
        implements CopyMonitor
{

    RequestPayload(ServerConnection conn, arc.CancelCheck sink)
    {
        owner = conn;
        source = sink;
    }

    @Override
    public long getChunkLimit()
    {
        return 0L;
    }

    @Override
    public boolean isAborted()
    {
        return source.isCancelled();
    }

    final arc.CancelCheck source;
    final ServerConnection owner;
}
