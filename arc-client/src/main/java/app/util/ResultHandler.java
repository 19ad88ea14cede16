/*
 * Lets the in-memory dry-run sink serve as a ConstructHandler: processItem hands each item to the
 * inherited execute, and cancel closes the sink.
 */
package app.util;

import arc.FileInfo;
import arc.MemoryAssetSink;
import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;

/**
 * The in-memory dry-run sink under the names the app classes use.
 */
public class ResultHandler extends MemoryAssetSink implements ConstructHandler {

    @Override
    public boolean processItem(Construct construct, String pathName, FileMetadata metadata, ContentWriter writer)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException {
        // The metadata must be a FileInfo; any other FileMetadata fails the cast with
        // ClassCastException before execute runs, and execute's result is returned as is.
        return execute(construct, pathName, (FileInfo) metadata, writer);
    }

    @Override
    public void cancel() {
        // Cancelling closes the sink by way of the inherited close.
        close();
    }
}
