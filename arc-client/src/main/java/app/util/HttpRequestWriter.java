/*
 * Renames RawWriter's send to flush, so holders of this writer send printed text the usual stream
 * way.
 */
package app.util;

import arc.RawWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * RawWriter under this package's names.
 */
public class HttpRequestWriter extends RawWriter
{
    public HttpRequestWriter(OutputStream out)
    {
        super(out);
    }

    public void flush() throws IOException
    {
        send();
    }
}
