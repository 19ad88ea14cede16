/*
 * Wraps the compiler's OutputSink for one item: write and the result getters forward to the
 * wrapped sink, and writeTo, getSize and getCount are app-named forms of write, getResult and
 * getResultDetail. ConstructHandler.execute builds one around each sink it is given, so app
 * handlers see this type instead of the sink.
 */
package app.util;

import arc.CopyProgress;
import arc.OutputSink;
import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

/**
 * An item's content under the names the app classes use: the compiler's OutputSink, written
 * with a CopyMonitor and reporting its size and count.
 */
public class ContentWriter implements OutputSink {

    /**
     * Every call delegates to this sink and nothing is cached, so each value reflects the sink at
     * the moment of the call.
     */
    private final OutputSink sink;

    public ContentWriter(OutputSink sink) {
        this.sink = sink;
    }

    public void writeTo(OutputStream out, CopyMonitor monitor)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException {
        // The monitor passes as the CopyProgress that write takes, so callers holding the app type
        // need no conversion.
        write(out, monitor);
    }

    @Override
    public void write(OutputStream out, CopyProgress progress)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException {
        // Any exception from the sink passes through unchanged.
        this.sink.write(out, progress);
    }

    @Override
    public long getResult() {
        return this.sink.getResult();
    }

    @Override
    public long getResultDetail() {
        return this.sink.getResultDetail();
    }

    /**
     * The size is the sink's getResult.
     */
    public long getSize() {
        return getResult();
    }

    /**
     * The count is the sink's result detail.
     */
    public long getCount() {
        return getResultDetail();
    }
}
