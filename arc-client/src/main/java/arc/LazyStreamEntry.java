/*
 * Stands for a media record of a server reply whose content is fetched only when it is first
 * needed. The constructor gives StreamHandle the media type, path and length but no data. open
 * asks the reply for its content handle once, keeps it as the delegate and opens that; close first
 * closes the parent and then releases the reply. writeTo asks the reply for its content on each
 * call and writes it out.
 */
package arc;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.XPath;
import arc.archive.ArchiveXmlOutput.ExInvalidType;
import arc.file.matching.FileSystemCompiler.ExTerminated;
import arc.message.DimeRecord.ExInvalidDIMEFormat;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExAuthenticationFailureAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationFailureLocked;
import arc.mf.client.ServerClient.ExAuthenticationFailureZeroAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationPasswordExpired;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExOutputMismatch;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

class LazyStreamEntry extends StreamHandle {

    /**
     * The reply the content comes from; it is set to null by close once the reply has been
     * released.
     */
    private Reply source;
    private StreamHandle delegate;
    private String contentType;

    public LazyStreamEntry(Reply source, String path, long length,
            String contentType) throws IOException {
        super(DimeRecord.TYPE_MEDIA, path, null, length, 1);
        this.source = source;
        this.contentType = contentType;
    }

    @Override
    public Stream open() throws DimeRecord.ExInvalidDIMEFormat, IOException {

        // Only the first open asks the reply for content; later calls reopen the same delegate.
        if (this.delegate == null) {
            this.delegate = source.content();
        }

        return this.delegate.open();
    }

    @Override
    public void close() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        // The parent closes first; then the reply is released and the field cleared, so a second
        // close does not release the reply again.
        super.close();

        if (this.source != null) {
            this.source.release();
            this.source = null;
        }
    }

    @Override
    public void writeTo(OutputStream out, CopyProgress cb)
            throws ArchiveXmlOutput.ExInvalidType,
            FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            Job.ExTerminated,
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

        // Requires that close has not run yet, since close sets source to null.
        this.source.content().writeTo(out, cb);
    }
}
