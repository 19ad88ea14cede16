/*
 * Adapts arc's StreamEntry to the app's writer hook. Callers construct with name, type and size,
 * and subclasses put the bytes in the abstract writeTo, which takes a CopyMonitor. The final
 * override of the base's writeTo wraps the caller's CopyProgress in such a monitor before
 * delegating, so progress and abort checks reach subclasses under the app's names.
 */
package app.util;

import arc.CopyProgress;
import arc.StreamEntry;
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
 * Content sent with a service call (arc.StreamEntry) under the names the app classes use: name,
 * MIME type and size (the MD5 and charset are taken and not kept); subclasses write the bytes.
 */
public abstract class AbstractOutputWriter extends StreamEntry
{
    protected AbstractOutputWriter(String name, String contentMD5, String type, long size, String charset)
            throws IOException
    {
        // The base takes size before type; the two null slots are left unset.
        super(null, name, null, size, type);
    }

    /**
     * Write the content bytes to out; monitor is null when the caller passed no progress, so
     * implementations must allow for a null monitor.
     */
    protected abstract void writeTo(OutputStream out, CopyMonitor monitor)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException;

    @Override
    protected final void writeTo(OutputStream out, final CopyProgress progress)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException
    {
        // A null progress stays null rather than being wrapped, so the monitor never calls through
        // a missing object.
        writeTo(out, progress == null ? null : new CopyMonitor()
        {
            @Override
            public boolean isAborted()
            {
                // Read from progress on every call rather than captured once, so an abort set
                // during the copy is seen.
                return progress.isAborted();
            }

            @Override
            public long getChunkLimit()
            {
                // The progress's check interval is offered as the chunk limit.
                return progress.getCheckInterval();
            }
        });
    }
}
