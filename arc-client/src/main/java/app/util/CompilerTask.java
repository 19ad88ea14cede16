package app.util;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This class is responsible for executing a compiler task.
 *
 */
public class CompilerTask {
    // The compiler that is being run.
    private FileSystemCompiler compiler;
    // The specification to apply when doing compilation.
    private Spec spec;
    // The optional cursor for iterating through a file list.
    private FileCursor fileSource;
    // The consumer that will be cancelled when compilation is terminated.
    private ConstructHandler consumer;
    // Flags whether compilation has been completed.
    private boolean completed;
    // The optional logging flag for logging files processed.
    private boolean logging;
    // The optional log stream.
    private PrintStream logStream;

    /**
     * Construct a new task.
     *
     * @param compiler The compiler that will be executed.
     * @param spec    The import specification.
     */
    public CompilerTask(FileSystemCompiler compiler, Spec spec) {
        this(compiler, spec, null);
    }

    /**
     * Construct a new task.
     *
     * @param compiler   The compiler that will be executed.
     * @param spec      The import specification.
     * @param fileSource The optional file source for the import.
     *                  If specified, the compiler will treat the source files
     *                  as a simple list. If not specified, the compiler
     *                  will treat the source files as a directory tree.
     */
    public CompilerTask(FileSystemCompiler compiler, Spec spec,
                        FileCursor fileSource) {
        this.compiler = compiler;
        this.spec = spec;
        this.fileSource = fileSource;
        this.completed = false;
        this.logging = false;
        this.logStream = null;
    }

    /**
     * Returns true if this task has been completed.
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Returns true if the processed file names will be spooled to a stream.
     */
    public boolean isLogging() {
        return this.logging;
    }

    /**
     * Execute the import task.
     * @return The number of files imported into the asset.
     */
    public Long execute(ServerSession connection)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch,
            ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        boolean createdAsset = false;
        Long result = null;
        ResultHandler resultor = null;
        // Set up a task consumer to handle all files
        // that match the base import pattern and
        // any construct templates. If this task is
        // a dry run, use a null consumer that
        // will only record information by not
        // actually executing the necessary service
        // calls to import files.
        ConstructHandler c = null;
        ProgressMonitor progress = null;
        // When the completed flag is set, a ResultHandler collects the result and progress stays
        // null. So the compiler gets no progress monitor and no server task calls are made.
        if (isCompleted()) {
            resultor = new ResultHandler();
            c = resultor;
        } else {
            TaskConsumer fileTaskConsumer = new TaskConsumer(connection,spec);
            c = fileTaskConsumer;
            progress = fileTaskConsumer;
        }
        // Wrap the consumer in a logging task that will
        // spool all matched files.
        if (isLogging()) {
            // Logging wraps whichever consumer was chosen. Later cancellation from close()
            // therefore goes through the wrapper.
            c = new LoggingHandler(logStream, c);
        }
        // Register a session listener with the compiler.
        compiler.addListener(new SessionListener(connection));
        // Register a progress listener to receive progress
        // notifications.
        compiler.setCallback(progress);
        // Track the consumer so that it can be cancelled
        // if the compilation is terminated.
        this.consumer = c;
        // Check whether an asset has to be created first
        if (spec.getAssetId() == -1 && spec.isCreateAsset()) {
            // An asset is created only when the spec has no asset id (-1) and creation was
            // requested.
            XmlArgs args = new XmlArgs();

            String pns =
                    spec.getParentNamespace() == null ? "/" : spec.getParentNamespace();
            String ns = spec.getNamespace();
            // A blank namespace falls back to the parent namespace, and then to "/".
            if (StringUtils.isBlank(ns))
                ns = pns;
            args.addBoolean("collection", true);
            // The create flag is false, so the namespace must already exist on the server for
            // asset.create to use it.
            args.add("namespace", new String[]{"create", "false"}, ns);
            if (!StringUtils.isBlank(spec.getName())) {
                args.add("name", spec.getName());
            }

            ServerCall createCall = new ServerCall(connection, "asset.create", args.build(), 0);
            try {
                ServerReply results = createCall.execute();
                long assetID = results.getLong("id");
                // The new id is stored back into the spec so later calls, and the cleanup below,
                // target this asset.
                spec.setAssetId(assetID);
                // This is set only after the id is stored. If asset.create throws, there is no
                // asset to destroy.
                createdAsset = true;
            } finally {
                createCall.close();
            }
        }

        // Compile the source files.
        compileTo(compiler, c, spec, fileSource);
        // Signal to the compiler that the compilation is finished.
        endCompilation();
        // If a result handler exists then get the result of the
        // compilation so that it can be returned otherwise
        // return the number of files matched. If no files
        // were compiled, and createdAsset is true, then
        // destroy the asset.
        if (resultor != null) {
            result = resultor.getResult();
        } else {
            long fc = compiler.getProcessedCount();
            // An empty asset is destroyed only if this run created it. An asset supplied through
            // the spec is kept even when no files matched.
            if (fc == 0 && createdAsset) {
                XmlArgs args = new XmlArgs();
                args.add("id", spec.getAssetId());
                ServerCall destroyCall = new ServerCall(connection, "asset.destroy", args.build(), 0);

                try {
                    destroyCall.execute();
                } finally {
                    destroyCall.close();
                }
            }
            
            result = new Long(fc);
        }
        return result;
    }

    /**
     * Compiles the items of interest.
     */
    protected void compileTo(FileSystemCompiler compiler, ConstructHandler consumer, Spec spec, FileCursor fileSource)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
            XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        // A null file source means the compiler walks the directory tree. Otherwise the cursor's
        // files are used.
        if (fileSource == null) {
            compiler.compile(consumer, spec.isRecursive(), spec.isIgnoreErrors());
        } else {
            compiler.compile(fileSource, consumer, spec.isRecursive(), spec.isIgnoreErrors());
        }
    }

    /**
     * Ends the compilation.
     */
    private void endCompilation() {
        compiler.finish();
    }

    /**
     * Closes the task.
     */
    public void close() {
        // The consumer is assigned only in execute, so close must follow execute. The compiler is
        // stopped before the consumer is cancelled, and finish runs last.
        compiler.shutdown();
        consumer.cancel();
        try {
            // Failures from finish are ignored so close always completes. execute may already have
            // called finish through endCompilation.
            compiler.finish();
        } catch (Throwable e) {
            // Ignore
        }
    }
}
