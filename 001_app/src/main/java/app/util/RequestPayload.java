package app.util;

class RequestPayload
        implements CopyMonitor
{

    RequestPayload(ServerConnection conn, ByteCountSink sink)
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
        return source.isAborted();
    }

    final ByteCountSink source;
    final ServerConnection owner;
}
