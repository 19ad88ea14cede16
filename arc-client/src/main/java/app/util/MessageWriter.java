/*
 * Declares a single operation that writes a message body to an output stream while consulting a
 * CopyMonitor. Its throws clause covers archive, file matching, DIME, server authentication and
 * session, XPath, I/O, interruption and decompression failures, so implementations can call into
 * those libraries without wrapping their exceptions.
 */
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

public interface MessageWriter
{

    public void write(OutputStream out, CopyMonitor monitor)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException;

}
