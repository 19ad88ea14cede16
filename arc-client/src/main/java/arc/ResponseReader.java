/*
 * Parses the start of an HTTP response: the status line, then header lines, then dispatches on the
 * status code. readResponse reads the version, status code and status text as tokens, builds an
 * HttpRequest from the version, headers and the response stream, and returns it only for status
 * 200. A 407 status becomes a proxy-authentication exception; any other status reads the body as
 * text and throws it inside an HTTP error carrying the code and status text. Malformed lines raise
 * plain exceptions, and every checked exception leaves through sneakyThrow, so no method declares
 * what it throws. The body of a successful response is left unread on the stream.
 */
package arc;

import arc.http.Http;
import arc.http.HttpRequest;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the status line and headers of an HTTP response from a response
 * stream.
 */
public class ResponseReader {

    /**
     * Reads an http response from the supplied response stream.
     * 
     * @return All the meta-information about the response except for the
     *         response body, or null if there is no response line.
     */
    public static HttpRequest readResponse(ResponseStream responseIn) {
        try {
            // Must run before the line and token calls, which read from the position it sets up.
            responseIn.begin();
            /*
             * parse response start line
             */
            if (!responseIn.hasLine()) {
                // An empty response with no status line yields null instead of an error.
                return null;
            }
            String versionToken = responseIn.nextToken();
            String statusCodeStr = responseIn.nextToken();
            String statusValue = responseIn.restOfLine();
            HttpVersion version = parseVersion(versionToken);
            if (statusCodeStr == null) {
                throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': missing status code.");
            }
            if (statusValue == null) {
                throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': missing status value.");
            }
            int statusCode;
            try {
                // Any parse failure is rethrown with the offending text, so "abc" reports "Found
                // 'abc'".
                statusCode = Integer.parseInt(statusCodeStr);
            } catch (Throwable e) {
                throw new Exception(
                        "Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': status code is not an integer. Found '"
                                + statusCodeStr + "'");
            }
            /*
             * parse headers
             */
            List headers = readHeaders(responseIn);
            HttpRequest response = new HttpRequest(0, 0, null, null, version, headers, responseIn);
            switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_PROXY_AUTH:
                throw new Http.ExProxyAuthenticationRequired(statusValue);
            default:
                // The headers are parsed first so the error body can be sized and decoded from
                // them.
                String errorBody = readErrorBody(response, responseIn);
                throw new Http.ExError(Integer.parseInt(statusCodeStr),
                        statusValue, errorBody);
            }
            return response;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static String readErrorBody(HttpRequest response,
            ResponseStream responseIn) throws IOException {
        String encoding;
        // Without a known length the body is not read at all, so the error carries a null body.
        if (response.contentLength() == -1) {
            return null;
        }
        if (response.contentType() == null) {
            return null;
        }
        encoding = response.charset();
        BufferedReader reader;
        if (encoding == null) {
            // Without a declared charset the platform default encoding decodes the body.
            reader = new BufferedReader(new InputStreamReader(
                    new BoundedInputStream(responseIn.inputStream(),
                                    response.contentLength())));
        } else {
            reader = new BufferedReader(new InputStreamReader(
                    new BoundedInputStream(responseIn.inputStream(),
                            response.contentLength()), encoding));
        }
        StringBuffer buffer = new StringBuffer();
        // Lines are joined with no separators, so a two-line body "a" "b" comes back as "ab".
        for (String line = reader.readLine(); line != null; line = reader
                .readLine()) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    private static HttpVersion parseVersion(String versionToken) {
        try
        {
            if (versionToken == null) {
                // A missing version token is reported as end of stream.
                throw new EOFException();
            }
            // "HTTP/1.1": the last '/' is at 4, leaving "1.1"; the dot at 1 splits it into major 1
            // and minor 1.
            int end = versionToken.lastIndexOf('/');
            if (end == -1) {
                throw new Exception("Expected HTTP version token. Found '"
                    + versionToken + "'");
            }
            versionToken = versionToken.substring(end + 1);
            int dot = versionToken.indexOf('.');
            if (dot == -1) {
                throw new Exception("Expected HTTP version token. Found '"
                    + versionToken + "'");
            }
            return new HttpVersion(Integer.parseInt(versionToken.substring(0,
                    dot)), Integer.parseInt(versionToken.substring(dot + 1)));
        }
        catch(Throwable e) {throw sneakyThrow(e);}
    }

    private static List readHeaders(ResponseStream responseIn)
            throws IOException {
        List result = null;
        // Each remaining line becomes one header; the result stays null when there are none.
        while (responseIn.hasLine()) {
            String name = responseIn.nextToken();
            // The last colon ends the name, so "Content-Type:" becomes "Content-Type"; without a
            // colon the whole token is kept and the token after it is skipped.
            int end = name.lastIndexOf(':');
            if (end == -1) {
                responseIn.nextToken(); // junk
            } else {
                name = name.substring(0, end);
            }
            String value = responseIn.restOfLine();
            if (result == null) {
                result = new ArrayList(8);
            }
            result.add(new Header(name, value));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
