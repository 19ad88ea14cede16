package app.util;

import arc.ServerConnection;
import arc.ServiceCall;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;

/**
 * A service call under the names the app classes use; the call itself is an arc.ServiceCall.
 */
public class ServerCall
{
    private final ServiceCall call;

    /**
     * @param inputs 0 without content, 1 when content is set with setOutput.
     */
    public ServerCall(ServerSession session, String service, String args, int inputs)
    {
        // The session is cast to arc.ServerConnection, so it must be one.
        call = new ServiceCall((ServerConnection)session, service, args, inputs);
    }

    /**
     * Wraps a call already built, such as one from arc.AssetRequests.
     */
    public ServerCall(ServiceCall call)
    {
        this.call = call;
    }

    public ServerReply execute()
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException
    {
        // Each checked failure from the underlying call passes through unchanged.
        return call.execute();
    }

    /**
     * Sets the content sent with the call.
     */
    public void setOutput(AbstractOutputWriter output)
    {
        // The naming flips here: content this side writes is the call's input.
        call.setInput(output);
    }

    public void cancel()
    {
        // Cancel maps to abort, and close maps to release, on the underlying call.
        call.abort();
    }

    public void close() throws IOException
    {
        call.release();
    }
}
