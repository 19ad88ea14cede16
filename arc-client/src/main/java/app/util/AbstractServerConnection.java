/*
 * Adapts arc.ServerConnection's hooks to app-named abstract methods: each final override here
 * forwards its arguments unchanged to its counterpart, which subclasses implement instead. Two of
 * the forwards cast, so every request sent must be a ServerRequest and every connection propagated
 * an AbstractServerConnection, or a ClassCastException results. receiveResponse alone is left
 * abstract under the base's own name.
 */
package app.util;

import arc.CancelCheck;
import arc.Reply;
import arc.Request;
import arc.message.DimeRecord;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.net.SocketException;

/**
 * The base connection (arc.ServerConnection) under the hook names the app connection uses.
 */
public abstract class AbstractServerConnection extends arc.ServerConnection
{
    protected AbstractServerConnection(RemoteServer server)
    {
        super(server);
    }

    /**
     * Supplies what the base asks for as the endpoint name.
     */
    protected abstract String getRemoteName();

    /**
     * Receives close's graceful flag as force and its discard flag as discard, unchanged.
     */
    protected abstract void disconnect(boolean force, boolean discard) throws IOException;

    protected abstract void sendRequest(ServerRequest request, arc.CancelCheck cancel) throws Exception;

    /**
     * Kept abstract under the base's name, so subclasses answer the base directly.
     */
    @Override
    protected abstract MessageReader receiveResponse(int timeout)
            throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry, SocketException;

    /**
     * Receives the other connection from propagateConnection, with its copySessionInfo flag as
     * bool.
     */
    protected abstract void release(AbstractServerConnection connection, boolean bool)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException;

    @Override
    protected final String getEndpointName()
    {
        return getRemoteName();
    }

    @Override
    protected final void close(boolean graceful, boolean discard) throws IOException
    {
        disconnect(graceful, discard);
    }

    @Override
    protected final void sendRequest(Request request, CancelCheck cancel) throws Exception
    {
        // A Request that is not a ServerRequest fails here with ClassCastException.
        sendRequest((ServerRequest)request, cancel);
    }

    @Override
    protected final void propagateConnection(arc.ServerConnection other, boolean copySessionInfo)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException
    {
        // The other connection must be an AbstractServerConnection, or the cast throws.
        release((AbstractServerConnection)other, copySessionInfo);
    }
}
