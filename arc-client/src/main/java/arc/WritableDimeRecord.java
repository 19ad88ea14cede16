/*
 * A stream handle whose payload is produced on demand by a Writable instead of being read from an
 * input stream. Both constructors pass a null stream to StreamHandle along with the type, MIME
 * type, declared length and mode, and keep the Writable. writeTo hands the output stream and
 * progress callback straight to the Writable, so every exception the Writable can raise passes
 * through unchanged.
 */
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

public class WritableDimeRecord extends StreamHandle {

    /**
     * Takes the length before the Writable, unlike the five-argument constructor, and reorders
     * them when delegating.
     */
    public WritableDimeRecord(int type, String mime, long streamLength,
            Writable w) throws IOException {
        // The mode defaults to 1.
        this(type, mime, w, streamLength, 1);
    }

    public WritableDimeRecord(int type, String mime, Writable w,
            long streamLength, int mode) throws IOException {
        // The stream is null because content comes only from the writer when writeTo runs.
        super(type, mime, null, streamLength, mode);
        this.writer = w;
    }

    @Override
    public void writeTo(OutputStream out, CopyProgress callback)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated,
            DimeRecord.ExInvalidDIMEFormat, Job.ExTerminated,
            ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch,
            ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid,
            IOException, InterruptedException, DataFormatException {
        // The writer is responsible for writing as many bytes as the declared stream length.
        writer.writeTo(out, callback);
    }

    /**
     * Set once at construction and used on every writeTo call.
     */
    private Writable writer;
}
