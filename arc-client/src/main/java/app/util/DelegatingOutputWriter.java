package app.util;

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
 * Output that delegates the writing of the content to a content writer.
 */
class DelegatingOutputWriter extends AbstractOutputWriter {
    //The parent consumer.
    final TaskConsumer owner;
    //The content writer that will be called back
    //to write the source content.
    final ContentWriter callback;

    /**
     * Creates a new delegating output writer for a given consumer.
     * @throws IOException if the writer could not be created.
     */
    DelegatingOutputWriter(TaskConsumer consumer, String name,
        String contentMD5, String type, long size, String charset,
        ContentWriter callback) throws IOException {
        // Name, MD5, type, size and charset go to the base writer. processItem passes only the
        // name and length, and the rest as null.
        super(name, contentMD5, type, size, charset);
        owner = consumer;
        this.callback = callback;
    }

    @Override
    protected void writeTo(OutputStream out, CopyMonitor monitor)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException, DataFormatException {
        // No bytes are produced here. All content comes from the callback, which writes straight
        // into the given stream with the given monitor.
        callback.writeTo(out, monitor);
    }
}
