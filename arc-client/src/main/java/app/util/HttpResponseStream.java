package app.util;

import arc.ResponseStream;

import java.io.InputStream;

/**
 * ResponseStream under this package's name.
 */
public class HttpResponseStream extends ResponseStream
{
    /**
     * Wraps the raw connection input that readHeaders reads the response head from.
     */
    public HttpResponseStream(InputStream in)
    {
        super(in);
    }
}
