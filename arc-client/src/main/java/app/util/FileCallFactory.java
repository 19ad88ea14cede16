package app.util;

import arc.AssetRequests;
import arc.FileInfo;
import arc.ServerConnection;
import arc.ServiceCall;
import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;

/**
 * Builds the asset.create or asset.set call for an item (arc.AssetRequests) under the names the
 * app classes use.
 */
class FileCallFactory {

    /**
     * Returns null when the server already holds the same content.
     */
    static ServerCall create(ServerSession session, Construct construct, Spec spec, String pathName, FileMetadata metadata)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException {
        // session and metadata are cast to ServerConnection and FileInfo. Any other implementation
        // throws ClassCastException.
        ServiceCall call = AssetRequests.buildRequest((ServerConnection) session, construct, spec.getOptions(), pathName, (FileInfo) metadata);
        // A null call means the content is already on the server. It is passed on as null, not
        // wrapped.
        return call == null ? null : new ServerCall(call);
    }
}
