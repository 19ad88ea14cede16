package arc;

import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.XPath;
import arc.message.DimeRecord.ExInvalidDIMEFormat;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExAuthenticationFailureAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationFailureLocked;
import arc.mf.client.ServerClient.ExAuthenticationFailureZeroAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationPasswordExpired;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExOutputMismatch;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This provides support for submitting assets into a server. This
 * sink recognise the output of a term and uses the metadata within the term to
 * build a specialised transaction to assign the correct parameters to the
 * service.
 */
class ServerAssetSink implements AssetSink, ChunkProcessor {

    /**
     * Service calls go through this connection: the named task begin, complete and end calls, and
     * every call built in consume.
     */
    private ServerConnection server;

    private AssetOptions options;

    /**
     * Service calls currently executing in consume; close aborts each one, and register refuses
     * new ones once terminated is set.
     */
    private LinkedList tasks;

    private boolean terminated;

    private long fileSize;

    private long bytesSent;

    /**
     * Server task id returned by beginTask, or -1 when no task was started; -1 turns progress
     * reporting and endTask into no-ops.
     */
    private long taskId;

    public ServerAssetSink(ServerConnection server, AssetOptions options) {
        this.server = server;
        this.options = options;
        this.tasks = new LinkedList();
        // -1 means the input size was not measured, so no "nb" argument is sent when the task
        // begins.
        this.fileSize = -1;
        this.bytesSent = 0;
        this.taskId = -1;
    }

    /**
     * Sets terminated before aborting, so any consume that has not yet registered its call fails
     * instead of starting one that is never aborted. An abort failure is swallowed so the
     * remaining calls are still aborted.
     */
    @Override
    public synchronized void close() {
        this.terminated = true;
        Iterator i = tasks.iterator();
        while (i.hasNext()) {
            ServiceCall m = (ServiceCall) i.next();
            try {
                m.abort();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Throws an unchecked rethrow of a plain Exception when the sink has been closed, so consume
     * stops before executing the call.
     */
    private synchronized void register(ServiceCall m) {
        try {
            if (terminated) {
                throw new Exception("Consumption has been terminated");
            }
            tasks.add(m);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private synchronized void unregister(ServiceCall m) {
        tasks.remove(m);
    }

    /**
     * Starts a named server task for the whole run. A null action skips it, leaving taskId at -1
     * so no progress or end calls are made.
     */
    @Override
    public synchronized void begin(File dir)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        if (options.getAction() == null) {
            return;
        }
        // are we doing a progress meter?, get the input directory's size
        if (options.isMeasured()) {
            // This filter accepts no file, so the measured size depends only on how
            // FileUtil.sizeOf treats a filter that rejects everything.
            OwnerFileFilter ff = new OwnerFileFilter(this);
            fileSize = FileUtil.sizeOf(dir, ff);
        } else {
            fileSize = -1;
        }

        ArgumentList args = new ArgumentList();
        args.add("name", options.getAction());
        if (fileSize != -1) {
            args.add("nb", fileSize);
        }
        args.add("remove-after", options.getRemoveAfter());
        ServiceCall s = new ServiceCall(server, "server.task.named.begin", args.build(), 0);
        try {
            // The call is released even when execute or the result lookup throws.
            taskId = s.execute().longValue("task");
        } finally {
            s.release();
        }
    }

    /**
     * Reports the bytes counted since the last batch update as the final figure for the task.
     */
    @Override
    public synchronized void end()
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        if (taskId != -1) {
            ArgumentList args = new ArgumentList();
            args.add("id", taskId);
            args.add("nb", bytesSent);
            ServiceCall s = new ServiceCall(server, "server.task.named.end", args.build(), 0);
            try {
                s.execute();
            } finally {
                s.release();
            }
        }
    }

    /**
     * Bytes build up until they reach the batch size, then one complete call is sent and the count
     * restarts. With a batch size of 100 and reports of 40, 40 and 40 bytes, one update of 120 is
     * sent and the count drops back to 0.
     */
    @Override
    public synchronized void advance(int bytes)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        if (taskId != -1) {
            bytesSent += bytes;
            if (bytesSent >= options.getBatchSize()) {
                // send an update and reset the bytes transferred
                ArgumentList args = new ArgumentList();
                args.add("id", taskId);
                args.add("nb", bytesSent);
                ServiceCall s = new ServiceCall(server, "server.task.named.complete", args.build(), 0);
                try {
                    s.execute();
                } finally {
                    s.release();
                }
                // Reset only after a successful update; if the call throws, the counted bytes stay
                // and are sent with the next report.
                bytesSent = 0;
            }
        }
    }

    /**
     * This is the main entry point for the consumer system. A term is
     * supplied which indicates how the data should be saved into the server.
     *
     * @param t This is the term that indicates how the data is used.
     * @param p This is the path record of the term in the input source.
     * @param fi This is the metadata about the data.
     * @param out The source of the data.
     * @return true if the data was transferred, false otherwise.
     * @throws TransientFailure Indicates that the process has become
     *                    out-of-sync and needs to be restarted.
     * @throws DimeRecord.ExInvalidDIMEFormat Indicates that the DIME data format is
     *                    invalid.
     * @throws ServerClient.ExAuthenticationFailure Indicates an authentication failure.
     * @throws ServerClient.ExNotConnected Indicates that the network transport layer is not
     *                    connected.
     * @throws ServerClient.ExOutputMismatch Indicates that the results on the server did
     *                    not match the expected arguments for a called service.
     * @throws ServerClient.ExServer Indicates that the server has returned an error
     *                    message.
     * @throws ServerClient.ExSessionInvalid Indicates that the current session is no longer
     *                    valid.
     * @throws XmlDoc.ExInvalidPathSyntax Indicates that a xml path
     *                    supplied was illegal.
     * @throws ExSyntaxError Indicates that a xpath string was
     *                    illegal.
     * @throws XPath.ExInvalid Indicates that a XPath expression was
     *                    invalid.
     * @throws IOException Indicates that an IO failure has occurred.
     */
    @Override
    public boolean execute(Term t, String p, FileInfo fi, OutputSink out)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid,
            IOException {
        // Cleared only on the preview namespace path, where the call is sent without a data input.
        boolean create = true;
        // the first step is to determine how the input should be processed
        ServiceDefinition def = t.getServiceDefinition();
        ServiceCall s;
        if (def == null) {
            if (t.isArchive()) {
                // we can determine how to proceed by using the matched patterns
                s = AssetRequests.buildRequest(server, t, options, p, fi);
            } else {
                // the reference could be a file store or a file system location, we
                // need to be able to resolve this dynamically.
                if (fi.getSize() >= 0) {
                    s = AssetRequests.buildRequest(server, t, options, p, fi);
                } else {
                    if (options.isPreview()) {
                        // this is for preview purposes only
                        s = NamespaceCreator.createNamespace(server, options, p);
                        create = false;
                    } else {
                        // we are not creating and this is not a file system
                        // asset, so the file is dropped.
                        return false;
                    }
                }
            }
        } else {
            // a pre-defined service has been defined within the term
            s = ServiceCallFactory.buildCall(server, t, options, def, p, fi);
        }
        // A factory may return null, and then the term is reported as not transferred.
        if (s == null) {
            return false;
        }
        try {
            // attach the data unless only a namespace is being created
            if (create) {
                // The delegate's data is streamed as the call's input, with the size from the file
                // info and no path or checksum.
                s.setInput(new DelegatingOutput(this, fi.getEncapsulationType(), null, null, fi.getSize(), null, out));
            }
            // Registered before execute so that close can abort the call while it is running;
            // register throws if the sink is already closed.
            register(s);
            try {
                // run the server service
                s.execute();
                // if there is a result for the current term, report it
                if (t.hasResult()) {
                    t.setResult(out.getResult(), out.getResultDetail());
                }
            } finally {
                unregister(s); // deregister no matter what is happening
            }
        } finally {
            s.release();
        }
        return true;
    }

    // rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
