/*
 * Puts the logging sink behind the ConstructHandler interface. It is built from a log stream and
 * the handler it wraps; processItem feeds each item to execute with the compiler's types, and
 * cancel is carried out by close.
 */
package app.util;

import arc.FileInfo;
import arc.LoggingAssetSink;
import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The logging sink under the names the app classes use.
 */
public class LoggingHandler extends LoggingAssetSink implements ConstructHandler {

    public LoggingHandler(PrintStream log, ConstructHandler handler) {
        super(log, handler);
    }

    @Override
    public boolean processItem(Construct construct, String pathName, FileMetadata metadata, ContentWriter writer)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException {
        // metadata must be a FileInfo or the cast throws ClassCastException; writer passes as the
        // OutputSink, which ContentWriter implements.
        return execute(construct, pathName, (FileInfo) metadata, writer);
    }

    @Override
    public void cancel() {
        close();
    }
}
