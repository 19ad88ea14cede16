/*
 * Adapts a StreamEntry to the Writable interface. writeTo hands the entry an OutputWrapper around
 * the caller's stream and passes the progress callback through unchanged. The throws list matches
 * StreamEntry.writeTo, so each checked exception the entry can raise reaches the caller as is,
 * without wrapping.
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

class ContentWriter implements Writable {

    /**
     * Set once by the constructor; a null entry makes writeTo fail with a NullPointerException.
     */
    private StreamEntry content;

    public ContentWriter(StreamEntry content) {
        this.content = content;
    }

    @Override
    public void writeTo(OutputStream out, CopyProgress progress)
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

        // The entry writes to the OutputWrapper, never to out itself; progress is passed through
        // untouched, so whatever the caller gave, null included, reaches the entry.
        this.content.writeTo(new OutputWrapper(out), progress);
    }
}
