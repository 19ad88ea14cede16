package app.util;

import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;

/**
 * This class provides methods for creating asset namespace on the server.
 */
public class NamespaceCreator  {
    /**
     * Create <code>asset.namespace.create</code> service call to create new asset namespace.
     *
     * @param connection          The server connection.
     * @param spec                The operation specification.
     * @param namespace           The namespace name to create.
     * @return The service call, or <code>null</code> if the namespace already exists.
     * @throws TransientFailure                          If there is a transient communication failure.
     * @throws ServerClient.ExAuthenticationFailure      The server returned an authentication failure exception.
     */
    public static ServerCall createNamespace(ServerSession connection, Spec spec, String namespace)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException {
        // Check if this is a windows machine
        if (File.separator.equals("\\")) {
            namespace = namespace.replace("\\", "/");
        }
        // On Windows, backslash separators are turned into forward slashes, so "a\b" becomes
        // "a/b".
        String ns = null;
        // Without a parent namespace the name is rooted at "/". For example, parent "/p" and name
        // "x" give "/p/x", and no parent gives "/x".
        if (spec != null && spec.getParentNamespace() != null)
            ns = spec.getParentNamespace() + "/" + namespace;
        else
            ns = "/" + namespace;
        XmlArgs args = new XmlArgs();
        args.add("namespace" , new String[] { "all", "true" }, ns);

        /*
         * only create the namespace if it doesn't already exist
         */
        if (namespaceExists(connection, ns)){
            // A null return means there is nothing to create. processItem treats it as not
            // consumed and returns false.
            return null;
        }
        // The call is only built here. The caller must execute it and close it.
        return new ServerCall(connection, "asset.namespace.create", args.build(), 0);
    }

    /**
     * Create <code>asset.namespace.exists</code> service call to test if the namespace exists.
     *
     * @param connection The connection from which to invoke server calls.
     * @param namespace  The name of the namespace to check.
     * @return <code>true</code> if namespace exists; otherwise, <code>false</code>
     * @throws TransientFailure                     if there is a transient communication failure.
     */
    private static boolean namespaceExists(ServerSession connection, String namespace)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            ExSyntaxError, XPath.ExInvalid, IOException {
        try {
            XmlArgs args = new XmlArgs();
            args.add("namespace", namespace);
            ServerReply reply = connection.call("asset.namespace.exists", args.build());
            // A reply without an "exists" element counts as not existing.
            return reply.getBoolean("exists", false);
        } catch (ConnectException e) {
            // Only a lost connection is rewrapped as a TransientFailure. Other IOExceptions
            // propagate unchanged.
            throw new TransientFailure(e);
        }
    }
}
