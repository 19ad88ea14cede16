package arc;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

/**
 * One record of a message: its type (1 = a MIME type, 2 = a URI), the MIME type, the length (-1
 * when unknown), the mode, and the content as a stream or, in subclasses, written by writeTo.
 */
public class StreamHandle {

    private final int type;
    private final String mimeType;
    private Stream stream;
    private final long length;
    private final int mode;
    private Object headers;

    public StreamHandle(int type, String mimeType, Stream stream) {
        // The length is the stream's size when the handle is made, or -1 with no stream; the mode
        // defaults to 1.
        this(type, mimeType, stream, stream == null ? -1 : stream.size(), 1);
    }

    public StreamHandle(int type, String mimeType, Stream stream, long length, int mode) {
        this.type = type;
        this.mimeType = mimeType;
        this.stream = stream;
        this.length = length;
        this.mode = mode;
    }

    public int type() {
        return type;
    }

    public String mimeType() {
        return mimeType;
    }

    public long length() {
        return length;
    }

    public int mode() {
        return mode;
    }

    public Object getHeaders() {
        return headers;
    }

    public void setHeaders(Object headers) {
        this.headers = headers;
    }

    /**
     * The content; null when a subclass writes it instead.
     */
    public Stream open() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        // Returns the same stream object on every call, not a fresh one.
        return stream;
    }

    public void close() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        // With no stream there is nothing to close.
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Reads and drops what is left of the content, so the next record can be read.
     */
    public void discard() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        Stream s = open();
        if (s != null) {
            // When open gives null, as for a subclass that writes its own content, there is
            // nothing to skip.
            s.skipToEnd();
        }
    }

    /**
     * Writes the whole content, checking the progress for an abort between blocks. Subclasses that
     * write their content themselves may fail with their writers' own exceptions.
     */
    public void writeTo(OutputStream out, CopyProgress progress)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, Job.ExTerminated,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException {
        // Goes through open() rather than the field, so a subclass that overrides open supplies
        // the content here.
        StreamCopier.copyWithProgress(open(), out, progress);
    }

    /**
     * Writes this record as one DIME record; the first record of a message carries MB and the last
     * ME. A record of unknown length goes in chunks.
     */
    public void writeDime(OutputStream out, boolean first, boolean last, CopyProgress progress) throws Exception {
        // Without a MIME type the record type is TYPE_NONE whatever type holds; a length of -1 is
        // passed on as is.
        DimeRecord.Writer record = new DimeRecord.Writer(out, first, last,
                mimeType == null ? DimeRecord.TYPE_NONE : type, mimeType, length);
        // The content goes through the record writer, so an overriding writeTo is framed the same
        // way.
        writeTo(record, progress);
        // Reached only when writeTo returns normally; if it throws, finish is not called.
        record.finish();
    }
}
