package app.util;

import arc.FileUtil;
import arc.exception.TransientFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class is responsible for consuming import files and processing
 * them into the appropriate service call invocations.
 *
 */
class TaskConsumer implements ConstructHandler, ProgressMonitor {
    // The server connection that will be used to service the import request.
    private ServerSession connection;
    // The specification of the import.
    private Spec spec;
    // The list of asynchronous service calls that are currently
    // posted on this consumer.
    private LinkedList tasks = new LinkedList();
    // The flag indicating whether the consumer has been cancelled.
    private boolean terminated;
    // The number of files to process, or -1 if not counted.
    private long fileCount = -1L;
    // The amount of bytes consumed since the last notification.
    private long bytesConsumed = 0;
    // The optional server task identifier for reporting progress to
    // the server task manager.
    private long taskId = -1L;

    /**
     * Constructs a new task consumer that will associate the use of
     * the specified server connection during the processing of files.
     *
     * @param connection The server connection to use.
     * @param spec The specification of the import.
     */
    public TaskConsumer(ServerSession connection, Spec spec) {
        this.connection = connection;
        this.spec = spec;
    }

    @Override
    public synchronized void cancel() {
        // The flag is set before the loop, and both this method and addTask lock this object. So
        // no new call can be registered while the outstanding ones are being cancelled.
        terminated = true;
        Iterator i = tasks.iterator();
        while (i.hasNext()) {
            ServerCall task = (ServerCall) i.next();
            try {
                // Failures are ignored per call so every outstanding call still gets a cancel
                // attempt.
                task.cancel();
            } catch (Throwable e) {
                // Ignore
            }
        }
        
    }

    /**
     * Adds a task to the list of outstanding asynchronous service calls.
     *
     * @param task A new outstanding asynchronous task.
     * @throws Exception Thrown if this consumer has been cancelled.
     *     It ensures that no server calls can be posted once the
     *     consumer has been cancelled.
     */
    @SneakyThrows
    private synchronized void addTask(ServerCall task) {
        if (terminated) {
            // SneakyThrows lets this checked Exception escape without being declared.
            // processItem's finally then still closes the call.
            throw new Exception("Consumption has been terminated");
        }
        tasks.add(task);
    }

    /**
     * Removes the specified task from the list of outstanding
     * asynchronous service calls.
     *
     * @param task A completed asynchronous task.
     */
    private synchronized void removeTask(ServerCall task) {
        tasks.remove(task);
    }

    @Override
    public synchronized void begin(File baseFile)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // Check whether a task name has been specified
        if (spec.getTaskName() == null) {
            // Without a task name no server task is begun and taskId stays -1. That makes
            // onProgress and endTask no-ops.
            return;
        }
        // Check whether progress monitoring is needed
        if (spec.isCountBytes()) {
            this.fileCount = FileUtil.sizeOf(baseFile, new NoFileFilter(this));
        } else {
            this.fileCount = -1L;
        }
        // Execute the start event service call to initiate
        // server-based task management.
        XmlArgs args = new XmlArgs();
        args.add("name", spec.getTaskName());
        // "nb" is sent only when files were counted. A fileCount of -1 means not counted.
        if (this.fileCount != -1L) {
            args.add("nb", this.fileCount);
        }
        args.add("remove-after", spec.getRemoveAfter());

        ServerCall task = new ServerCall(this.connection, "server.task.named.begin", args.build(), 0);

        try {
            ServerReply results = task.execute();
            // A taskId other than -1 is what enables the progress and end calls.
            this.taskId = results.getLong("task");
        } finally {
            task.close();
        }
    }

    @Override
    public synchronized void end() throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        if (this.taskId != -1) {
            XmlArgs args = new XmlArgs();
            args.add("id", this.taskId);
            // Only the bytes accumulated since the last complete notification are reported, not
            // the running total.
            args.add("nb", this.bytesConsumed);
            ServerCall task = new ServerCall(this.connection, "server.task.named.end", args.build(), 0);
            try {
                task.execute();
            } finally {
                task.close();
            }
        }
    }

    @Override
    public synchronized void advance(int size)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // Check if a task has been initiated
        if (this.taskId != -1L) {
            this.bytesConsumed += size;
            // With an interval of 1000, sizes of 600 and then 500 reach 1100, so one complete call
            // reports 1100 and the counter resets to 0.
            if (this.bytesConsumed >= spec.getNotifyInterval()) {
                XmlArgs args = new XmlArgs();
                args.add("id", this.taskId);
                args.add("nb", this.bytesConsumed);
                ServerCall task = new ServerCall(this.connection, "server.task.named.complete", args.build(), 0);

                try {
                    task.execute();
                } finally {
                    task.close();
                }
                // The reset happens only after the call succeeds. If it throws, the bytes are kept
                // and reported with the next notification.
                this.bytesConsumed = 0L;
            }
        }
    }

    /**
     * Consumes the specified metadata for a file at a given item location.
     *
     * @param construct     The import constructs that matched the file.
     * @param pathName         The path of the item whose metadata is being set.
     * @param metadata         The metadata to set for the item.
     * @param writer           The optional content.
     * @return <code>true</code> if the item has been consumed; otherwise, <code>false</code>
     * @throws TransientFailure                          If there is a transient communication failure.
     * @throws ServerClient.ExAuthenticationFailure      The server returned an authentication failure exception.
     */
    @Override
    public boolean processItem(Construct construct, String pathName, FileMetadata metadata, ContentWriter writer)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        // This method is not synchronized, so a long execute does not hold the lock. cancel() can
        // therefore run meanwhile and abort the registered call.
        boolean contentSet = true;
        ConstructRef template = construct.getConstructRef();
        ServerCall task;
        if (template == null) {
            // A non-directory item without content becomes a namespace.
            if (construct.isDirectory() || metadata.getLength() >= 0) {
                task = FileCallFactory.create(this.connection, construct, spec, pathName, metadata);
            } else {
                if (!spec.isAllowCreate()) {
                    // Without permission to create, a contentless item is not consumed.
                    return false;
                }
                task = NamespaceCreator.createNamespace(this.connection, spec, pathName);
                // A namespace call gets no output writer.
                contentSet = false;
            }
        } else {
            task = TemplateCallFactory.create(this.connection, construct, spec, template, pathName, metadata);
        }
        // If no call was created then nothing is consumed
        if (task == null) {
            // The factories may return null, and NamespaceCreator returns null when the namespace
            // exists.
            return false;
        }
        // The outer finally closes the call even when addTask rejects it after cancellation.
        try {
            // Check whether content is provided
            if (contentSet) {
                task.setOutput(new DelegatingOutputWriter(this, metadata.getName(), null, null, metadata.getLength(), null, writer));
            }
            // Register the task so that it can be cancelled while it executes.
            addTask(task);
            try {
                task.execute();
                // Update the progress if a tracked construct
                if (construct.isTracked()) {
                    // Progress is added only after execute returns normally.
                    construct.addProgress(writer.getSize(), writer.getCount());
                }
            } finally {
                // Unregister the task since it has now been executed.
                removeTask(task);
            }
        } finally {
            // Release the service call.
            task.close();
        }
        // Return that consumption completed successfully
        return true;
    }
}
