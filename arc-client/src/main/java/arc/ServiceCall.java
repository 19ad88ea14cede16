package arc;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

/**
 * One call of a service on a connection: built, given its input, executed, then released. Abort
 * stops a call that is sending its input.
 */
public class ServiceCall {

    private final ServerConnection connection;
    private final String service;
    private final String args;
    private final int inputs;
    private StreamEntry input;
    private volatile boolean aborted;
    private boolean released;
    LazyStreamEntry output;

    /**
     * @param inputs 0 for a call without content, 1 for a call whose content is set with setInput.
     */
    public ServiceCall(ServerConnection connection, String service, String args, int inputs) {
        this.connection = connection;
        this.service = service;
        this.args = args;
        this.inputs = inputs;
    }

    public void setInput(StreamEntry input) {
        this.input = input;
    }

    /**
     * Runs the service and returns the result element of its reply.
     */
    public XmlElement execute()
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        if (input != null && inputs == 0) {
            throw new ServerClient.ExOutputMismatch("The call of " + service + " takes no input.");
        }
        if (aborted) {
            throw new arc.exception.AbortedException();
        }
        return connection.execute(service, args, input == null ? null : new EntryHandle(input), new Cancel(), this);
    }

    /**
     * The content the reply carried after its XML, or null; closing it releases the reply.
     */
    public StreamHandle getOutput() {
        return output;
    }

    /**
     * Stops the call: a send in progress fails at its next block.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Hands the connection back; a second release does nothing.
     */
    public void release() throws IOException {
        if (!released) {
            released = true;
            connection.done();
        }
    }

    public void close() throws IOException {
        release();
    }

    /**
     * Lets the connection see an abort while the request is sent.
     */
    private class Cancel implements CancelCheck {
        @Override
        public boolean isCancelled() {
            return aborted;
        }

        @Override
        public void begin(int pos, long count) {
        }

        @Override
        public void transferred(long count) {
        }

        @Override
        public void end(int pos) {
        }
    }

    /**
     * The request record whose content the stream entry writes.
     */
    private static class EntryHandle extends StreamHandle {
        private final StreamEntry entry;

        EntryHandle(StreamEntry entry) {
            super(DimeRecord.TYPE_MEDIA, entry.getClassName() == null ? "content/unknown" : entry.getClassName(), null,
                    entry.getLength(), 1);
            this.entry = entry;
        }

        @Override
        public void writeTo(OutputStream out, CopyProgress progress)
                throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
                Job.ExTerminated, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
                ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
                ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
                ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
                ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
                InterruptedException, DataFormatException {
            entry.writeTo(out, progress);
        }
    }
}
