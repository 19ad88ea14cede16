/*
 * Exposes ResponseReader's readResponse as readHeaders, reading an HTTP response head from a
 * ResponseStream.
 */
package app.util;

import arc.ResponseReader;
import arc.ResponseStream;
import arc.http.HttpRequest;

/**
 * arc.ResponseReader under this package's names.
 */
public class HttpHeaderReader extends ResponseReader
{
    public static HttpRequest readHeaders(ResponseStream in)
    {
        return readResponse(in);
    }
}
