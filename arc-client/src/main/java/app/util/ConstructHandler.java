package app.util;

import arc.AssetSink;
import arc.FileInfo;
import arc.OutputSink;
import arc.Term;
import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;

/**
 * An asset sink under the names the app classes use: the compiler hands each item to execute,
 * which passes it on as processItem with the app types; cancel is close.
 */
public interface ConstructHandler extends AssetSink {

    /**
     * Implementers receive the app types; writer wraps the compiler's sink.
     */
    boolean processItem(Construct construct, String pathName, FileMetadata metadata, ContentWriter writer)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException;

    void cancel();

    /**
     * The term must be a Construct; a document without a root node is reported as an
     * IOException, which the compiler declares.
     */
    @Override
    default boolean execute(Term term, String name, FileInfo config, OutputSink sink)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException {
        try {
            // A term that is not a Construct throws ClassCastException. config is passed as
            // FileMetadata, so FileInfo must be assignable to it.
            return processItem((Construct) term, name, config, new ContentWriter(sink));
        } catch (XmlDocMaker.ExNoRootNode e) {
            // The original exception is kept as the cause.
            throw new IOException(e);
        }
    }

    @Override
    default void close() {
        // Closing the sink cancels the handler, so close from the compiler and cancel from
        // CompilerTask.close reach the same code.
        cancel();
    }
}
