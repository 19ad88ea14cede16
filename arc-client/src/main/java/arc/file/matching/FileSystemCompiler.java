/*
 * Walks files below a root directory, matches each item against terms found through a stack of
 * compile nodes, and hands matched files, or archives built from them, to a TermCompiler. compile
 * drives the walk item by item, while processFile and compileFileList are the entry points for one
 * file or a list. Directories are expanded recursively, files are taken only once they stop
 * changing, and each file or archive is submitted inline or on a WorkerPool when more than one
 * thread is asked for. Transient failures are retried every ten seconds for up to a day,
 * termination is checked between steps, and listeners hear of starts, rejections, completions,
 * errors and progress. A per-thread nesting count makes the ChunkProcessor's begin and end wrap
 * only the outermost file scope, and end is called after pooled work is drained.
 */
package arc.file.matching;

import arc.ArchiveContentProvider;
import arc.ArchiveStream;
import arc.ArrayUtils;
import arc.ChunkProcessor;
import arc.Clock;
import arc.CompileCallback;
import arc.CompileListener;
import arc.CompileNode;
import arc.CompilerConfig;
import arc.CompilerConfigHolder;
import arc.FileCompileCallback;
import arc.FileContentProvider;
import arc.FileDataSource;
import arc.FileInfo;
import arc.FileStream;
import arc.FileUtil;
import arc.StringUtil;
import arc.InputProgressListener;
import arc.OutputProgressListener;
import arc.Stream;
import arc.SubmitFileTask;
import arc.Term;
import arc.TermCompiler;
import arc.ThrottledInput;
import arc.ThrottledOutput;
import arc.WorkerCallback;
import arc.WorkerPool;
import arc.WriteArchiveTask;
import arc.archive.ArchiveXmlOutput;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * One instance holds the walk state (node stack, counters, termination flag, pool) that the
 * calling thread and any pool workers share, which is why the counters and flag are changed under
 * the instance lock.
 */
public class FileSystemCompiler {
    public static final String separator = File.separator;
    private long quietMillis; // a file must be unmodified this long before it is taken
    private long maxWaitMillis; // max time to wait for file to stabilize
    /**
     * Counts every item compile takes from its callback, whether a term matched it or it was
     * skipped.
     */
    private long itemCount;
    /**
     * Only raised through incrementProcessedCount, under the instance lock, because pool workers
     * finish files concurrently.
     */
    private long processedCount;
    private long totalBytes;
    private File rootFile;
    /**
     * Absolute path of the root's parent, kept without a trailing separator; relative paths handed
     * to the TermCompiler are cut from absolute paths at this prefix.
     */
    private String rootPath;
    /**
     * Bottom entry is the root node; currentNode always mirrors the top so match calls need no
     * peek.
     */
    private Stack nodeStack;
    private CompileNode currentNode;
    private boolean terminated;
    /**
     * Created on first addListener; every notify method returns at once while it is still null.
     */
    private List listeners;
    private boolean active;
    private long retryWindowMillis;
    private boolean ignoreErrors;
    private int threadCount;
    /**
     * Null when threadCount is 1 or less, which makes every submission run inline on the caller's
     * thread.
     */
    private WorkerPool executor;
    /**
     * Receives begin and end around the outermost file scope and advance(1) after each submitted
     * file or archived entry; when null, no scope is tracked at all.
     */
    private ChunkProcessor callback;
    // per-thread nesting depth of enterFileScope/exitFileScope
    private static ThreadLocal nestingDepth = new ThreadLocal();


    public FileSystemCompiler(File rootFile, CompileNode node, int threadCount) {
        this.threadCount = 1;
        this.nodeStack = new Stack();
        this.currentNode = null;
        // The stack starts at the root of the given node's tree, so lookups always end at the root
        // as the last fallback.
        pushNode(node.root());
        this.quietMillis = 30000L; // assume 30 seconds
        this.maxWaitMillis = 600000L; // assume 10 minutes
        this.rootFile = rootFile;
        if (rootFile != null) {
            // Example: rootFile /data/in gives rootPath /data; a rootFile with no parent leaves
            // rootPath null, and then relative-path helpers return paths unchanged.
            this.rootPath = rootFile.getParentFile() == null ? null : rootFile.getParentFile().getAbsolutePath();
        }
        // Stripping the trailing separator keeps substring(rootPath.length() + 1) correct; for a
        // root directly under / the parent "/" becomes an empty prefix.
        if ((this.rootPath != null) && (this.rootPath.endsWith(separator))) {
            this.rootPath = this.rootPath.substring(0, this.rootPath.length() - separator.length());
        }
        this.itemCount = 0L;
        this.processedCount = 0L;
        this.totalBytes = 0L;
        this.terminated = false;
        this.listeners = null;
        this.active = true;
        // give up after one day
        this.retryWindowMillis = 3600 * 24 * 1000L;
        this.ignoreErrors = false;
        this.threadCount = threadCount;
        // Only a pool of two or more threads is worth creating; with one thread the executor stays
        // null and work runs inline.
        if (this.threadCount > 1) {
            this.executor = new WorkerPool("FCP", this.threadCount, new WorkerCallback(this));
        }
    }

    public void setCallback(ChunkProcessor callback) {
        this.callback = callback;
    }

    public void setConfig(CompilerConfig config) {
        // The config goes to CompilerConfigHolder, not to a field of this instance.
        CompilerConfigHolder.set(config);
    }



    public void addListener(CompileListener listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.add(listener);
    }

    private void notifyFileStarted(Term term, String file, long size) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).fileStarted(term, file, size);
        }
    }

    private void notifyFileFinished(Term term, String file, long size) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).fileFinished(term, file, size);
        }
    }

    private void notifyFileSkipped(Term term, String file, long size) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).fileSkipped(term, file, size);
        }
    }

    /**
     * Synchronized like notifyFileDone, since rejections are reported from submitFile, which may
     * run on pool threads.
     */
    private synchronized void notifyFileRejected(Term term, String file, long size) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).fileRejected(term, file, size);
        }
    }

    private void notifyProgress(long delta) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).progress(delta);
        }
    }

    private void notifyItemIgnored(Term term, String file) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).itemIgnored(term, file);
        }
    }

    /**
     * The += on a long is not atomic, so the lock keeps concurrent workers from losing increments.
     */
    private synchronized void incrementProcessedCount() {
        this.processedCount += 1L;
    }

    private synchronized void notifyFileDone(Term t, String fileString, long size) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).fileDone(t, fileString, size);
        }
    }

    private void notifyError(Term t, String f, Throwable e) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).error(t, f, e);
        }
    }

    private void notifyItemResumed(Term t, String fileString) {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((CompileListener) this.listeners.get(i)).itemResumed(t, fileString);
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public long getProcessedCount() {
        return this.processedCount;
    }

    private synchronized void terminate() {
        this.terminated = true;
    }

    /**
     * Setting the flag makes the next isTerminated check in any loop throw ExTerminated; the pool
     * is then shut down so queued work stops.
     */
    public void shutdown() {
        terminate();
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

    public synchronized boolean isTerminated() {
        return this.terminated;
    }


    private void pushNode(CompileNode node) {
        this.nodeStack.push(node);
        this.currentNode = node;
    }


    /**
     * Precondition: at least two nodes are on the stack. Popping the root empties it and the peek
     * then throws EmptyStackException.
     */
    public void popNode() {
        this.nodeStack.pop();
        this.currentNode = ((CompileNode) this.nodeStack.peek());
    }

    /**
     * Searches from the top of the stack down and pushes the match, so later match and term
     * lookups see it first; a missing name is thrown as a plain Exception without being declared.
     */
    public void enterNode(String name) {
        try {
            CompileNode node = findNode(name, this.nodeStack.size() - 1);
            if (node == null) {
                throw new Exception("Node not found: " + name);
            }
            pushNode(node);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Looks up a node from the given stack index down to the bottom, so the innermost node wins
     * when names repeat and outer ones act as fallbacks.
     */
    private CompileNode findNode(String name, int stackIndex) {
        CompileNode node = ((CompileNode) this.nodeStack.get(stackIndex)).getNode(name);
        if (node != null) {
            return node;
        }
        if (stackIndex == 0) {
            return null;
        }
        return findNode(name, stackIndex - 1);
    }

    /**
     * Counts parent steps from file up to rootFile. Example: root /data/in and file
     * /data/in/a/b.txt give 2; a file outside the root runs out of parents and gives -1.
     */
    public int getDepth(File file) {
        int depth = 0;
        for (File current = file; !current.equals(this.rootFile); depth++) {
            current = current.getParentFile();
            if (current == null) {
                return -1;
            }
        }
        return depth;
    }

    /**
     * Same stack search as enterNode; throws rather than returning null, so callers can use the
     * result directly.
     */
    public Term getTerm(String name) {
        try {
            Term term = findTerm(name, this.nodeStack.size() - 1);
            if (term == null) {
                throw new Exception("Term not found: " + name);
            }
            return term;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same innermost-first search as findNode, for terms.
     */
    private Term findTerm(String name, int stackIndex) {
        Term term = ((CompileNode) this.nodeStack.get(stackIndex)).getTerm(name);
        if (term != null) {
            return term;
        }
        if (stackIndex == 0) {
            return null;
        }
        return findTerm(name, stackIndex - 1);
    }


    /**
     * Uses the default callback that walks the root file.
     */
    public boolean compile(TermCompiler tc, boolean ignoreErrors, boolean warnOnError) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        return compile(new FileCompileCallback(this.rootFile), tc, ignoreErrors, warnOnError);
    }

    public boolean compile(CompileCallback cb, TermCompiler tc, boolean ignoreErrors, boolean warnOnError)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        return compile(cb, tc, ignoreErrors, warnOnError, false);
    }

    /**
     * Each item is matched against the current node; no matching term means the item is skipped,
     * and a term returning false stops the whole compile with false.
     */
    public boolean compile(CompileCallback cb, TermCompiler tc, boolean ignoreErrors, boolean warnOnError, boolean popNodeWhenDone)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        while (cb.hasNext()) {
            this.itemCount += 1L;
            Term nextTerm = this.currentNode.match(this, cb);
            if (nextTerm == null) {
                cb.skip();
            } else {
                boolean moreWork = nextTerm.compile(this, cb, tc, ignoreErrors, warnOnError);
                if (!moreWork) {
                    return false;
                }
            }
            // The node is popped after the first item only, so a node entered for that item does
            // not apply to the items after it.
            if (popNodeWhenDone) {
                popNode();
                popNodeWhenDone = false;
            }
        }
        return true;
    }

    /**
     * Assumes absPath starts with rootPath followed by a separator. Example: rootPath /data and
     * /data/in/a.txt give in/a.txt; absPath equal to rootPath gives its last name component.
     */
    private String relativePath(String absPath) {
        if (this.rootPath == null) {
            return absPath;
        }
        if (absPath.equals(this.rootPath)) {
            int index = absPath.lastIndexOf(File.separator);
            if (index == -1) return absPath;
            return absPath.substring(index + 1);
        }
        return absPath.substring(this.rootPath.length() + 1);
    }

    /**
     * Returns the directory part of absPath relative to rootPath, or null when that directory is
     * the root's parent itself. Example: rootPath /data gives in for /data/in/a.txt, and null for
     * /data/a.txt.
     */
    private String parentRelativePath(String absPath) {
        if (this.rootPath == null) {
            return absPath;
        }
        if (absPath.length() <= this.rootPath.length()) {
            return null;
        }
        // The split is made at the last '/'.
        int index = absPath.lastIndexOf('/');
        if (index == -1) {
            return null;
        }
        String path = absPath.substring(0, index);
        if (path.equals(this.rootPath)) {
            return null;
        }
        return path.substring(this.rootPath.length() + 1);
    }

    /**
     * Only the first entry on a thread calls begin; nested entries just raise the count so that
     * one begin/end pair spans the outermost call.
     */
    private void enterFileScope(File absFile) {
        if (this.callback == null) {
            return;
        }
        Integer n = (Integer) nestingDepth.get();
        if (n != null) {
            nestingDepth.set(n.intValue() + 1);
        } else {
            nestingDepth.set(1);
            try {
                this.callback.begin(absFile.getAbsoluteFile());
            } catch (Throwable e) {
                // A failing begin still closes the scope: with depth 1 this waits for the pool,
                // calls end, clears the depth and rethrows the begin failure.
                exitFileScope(e);
            }
        }
    }

    private void exitFileScope(Throwable throwOnExit) {
        if (this.callback == null) {
            if (throwOnExit != null) {
                throw sneakyThrow(throwOnExit);
            }
            return;
        }
        Integer n = (Integer) nestingDepth.get();
        // No depth recorded means no scope is open on this thread, so the exit is ignored and any
        // throwable passed in is rethrown.
        if (n == null) {
            if (throwOnExit != null) {
                throw sneakyThrow(throwOnExit);
            }
            return;
        }
        // An inner scope only lowers the count; begin and end belong to the outermost scope.
        if (n.intValue() > 1) {
            nestingDepth.set(n.intValue() - 1);
            if (throwOnExit != null) {
                throw sneakyThrow(throwOnExit);
            }
        } else {
            try {
                if (this.executor != null) {
                    // Pooled submissions must finish before end is called, since they still feed
                    // the callback.
                    this.executor.waitForCompletion();
                }
                this.callback.end();
            } finally {
                // Clearing the depth in finally resets the thread even when end throws; a non-null
                // throwOnExit thrown from finally replaces any exception from end.
                nestingDepth.remove();
                if (throwOnExit != null) {
                    throw sneakyThrow(throwOnExit);
                }
            }
        }
    }


    public void processFile(Term t, String parentRelativePath, File fileRef, TermCompiler termCompiler, FileInfo fi, boolean warnOnError, boolean ignoreErrors)
            throws FileSystemCompiler.ExTerminated {
        // Checked before the scope is opened, so a terminated compiler never calls begin again.
        if (isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        }
        // The term's namespace is written into the caller's FileInfo directly, before the copies
        // made per file.
        fi.setNamespace(t.getNamespace());
        enterFileScope(fileRef);
        try {
            // Archive terms pack the file, or a whole directory tree, into a single archive
            // submission; other terms get the term's MIME type and are walked file by file.
            if (t.isArchive()) {
                submitSingleFile(t, parentRelativePath, fileRef, t.getArchiveType(), fi, termCompiler, this.callback, warnOnError, ignoreErrors);
            } else {
                fi.setMimeType(t.getMimeType());

                this.processFileWithRetry(t, parentRelativePath, fileRef, fi, termCompiler, this.callback, warnOnError, ignoreErrors);
            }
            // Closing the scope on the success path and again in the catch block keeps every
            // enterFileScope paired with exactly one exit; an exception from the exit itself lands
            // in the catch, which then finds no depth and rethrows it.
            exitFileScope(null);
        } catch (Throwable e) {
            exitFileScope(e);
        }
    }

    /**
     * Compiles an explicit list of files against one term, each file named by its own path
     * below the root.
     */
    public void compileFiles(Term t, List files, TermCompiler termCompiler, FileInfo fi, boolean warnOnError, boolean ignoreErrors)
            throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        // Relative paths are then cut from each file's absolute path, so the files are expected to
        // lie below the root.
        compileFileList(t, this.rootFile.getAbsolutePath(), files, termCompiler, fi, warnOnError, ignoreErrors);
    }

    /**
     * An archive term packs the whole list into one archive named by parentRelative; otherwise
     * the files are compiled in list order, each under its own path, and the first one returning
     * false stops the rest.
     */
    public void compileFileList(Term t, String parentRelative, List files, TermCompiler termCompiler, FileInfo fi, boolean warnOnError, boolean ignoreErrors)
            throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        if (isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        }
        // The per-file copies are taken from this info, so one is made when the caller has none.
        if (fi == null) {
            fi = new FileInfo();
        }
        // Unlike processFile, an empty namespace on the term leaves the info's namespace
        // unchanged.
        if (StringUtil.hasText(t.getNamespace())) {
            fi.setNamespace(t.getNamespace());
        }
        if (t.isArchive()) {
            submitFileList(t, parentRelative, files, t.getArchiveType(), fi, termCompiler, this.callback, warnOnError, ignoreErrors);
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            // The file's own absolute path serves as its parent-relative path here; submitFile
            // reduces it to a path relative to rootPath.
            if (!processFileWithRetry(t, file.getAbsolutePath(), file, fi, termCompiler, this.callback, warnOnError, ignoreErrors)) {
                break;
            }
        }
    }

    /**
     * startTime is fixed at the first attempt, so the one-day window covers all retries of one
     * item. Example: a failure 23 hours in waits ten seconds and returns for another try, while a
     * failure after 24 hours rethrows the original failure.
     */
    private void retryAfterFailure(Term t, String parentRelPath, Throwable e, long startTime) {
        try {
            if (isTerminated()) {
                throw new FileSystemCompiler.ExTerminated();
            }
            if (Clock.now() - startTime > this.retryWindowMillis) {
                throw e;
            }
            notifyError(t, parentRelPath, e);
            long w = 0L;
            // The ten-second pause is cut into one-second sleeps so a shutdown is noticed within
            // about a second.
            while (w < 10000L) {
                if (isTerminated()) {
                    throw new FileSystemCompiler.ExTerminated();
                }
                Thread.sleep(1000L);
                w += 1000L;
            }
            // Returning normally tells the caller's loop to try the same item again.
            notifyItemResumed(t, parentRelPath);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both wrappers route byte counts to the progress listener classes, which hold this compiler.
     */
    private ThrottledOutput wrapOutput(OutputStream os) {
        return new ThrottledOutput(new OutputProgressListener(this), os, -1L, false);
    }

    private ThrottledInput wrapInput(Stream is) {
        return new ThrottledInput(new InputProgressListener(this), is, false);
    }

    private boolean processFileWithRetry(Term t, String parentRelativePath, File fileRef, FileInfo fi, TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreErrors)
            throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {

        // Only TransientFailure and TransientIOFailure lead to another attempt; any other
        // exception leaves at once, and ExTerminated from the retry wait ends the loop.
        boolean retry = true;
        long startTime = Clock.now();
        while (retry) {
            try {
                return processPath(t, parentRelativePath, fileRef, fi, termCompiler, cb, warnOnError, ignoreErrors);
            } catch (TransientFailure e) {
                retryAfterFailure(t, parentRelativePath, e, startTime);
            } catch (TransientIOFailure e) {
                retryAfterFailure(t, parentRelativePath, e, startTime);
            }
        }
        return false;
    }

    private boolean processPath(Term t, String parentRelative, File fileRef, FileInfo fi, TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreErrors)
            throws TransientFailure, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        if (isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        }
        // A directory with children recurses into each child with its own retry window, extending
        // the path by separator and name; the first child returning false stops the siblings and
        // is passed up.
        if (fileRef.isDirectory()) {
            File[] files = FileUtil.listFiles(fileRef);
            if (ArrayUtils.lengthOf(files) > 0) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    String p = parentRelative + separator + f.getName();
                    boolean cont = processFileWithRetry(t, p, f, fi, termCompiler, cb, warnOnError, ignoreErrors);
                    if (!cont) {
                        return false;
                    }
                }
            } else if (this.executor == null) {
                submitFile(t, parentRelative, fi, fileRef, termCompiler, cb, warnOnError, ignoreErrors);
            } else {
                this.executor.submit(new SubmitFileTask(this, t, parentRelative, fi, fileRef, termCompiler, cb, warnOnError, ignoreErrors));
            }
        } else {
            String fileString = fileRef.getAbsolutePath();
            long fileSize = FileUtil.sizeOf(fileRef);
            notifyFileStarted(t, fileString, fileSize);
            // The term decides per file; only accepted files are waited on and submitted, the rest
            // are reported as rejected.
            if (t.accepts(this, fileRef)) {
                boolean stable = waitUntilStable(t, fileRef);
                // A file that never settles within maxWaitMillis returns false, which also stops
                // the remaining siblings in the enclosing directory loop.
                if (!stable) {
                    return false;
                }
                // Each file gets its own copy so per-file size, time and source don't leak into
                // the shared parent info or into files running on other threads.
                FileInfo subFI = deriveMetadata(fi, fileRef);
                if (this.executor == null) {
                    submitFile(t, parentRelative, subFI, fileRef, termCompiler, cb, warnOnError, ignoreErrors);
                } else {
                    this.executor.submit(new SubmitFileTask(this, t, parentRelative, subFI, fileRef, termCompiler, cb, warnOnError, ignoreErrors));
                }
            } else {
                notifyFileRejected(t, fileString, fileSize);
            }
        }
        return true;
    }

    private FileInfo deriveMetadata(FileInfo parentFI, File file) {
        FileInfo fi = parentFI.copy();
        fi.setLastModified(new Date(file.lastModified()));
        fi.setSize(FileUtil.sizeOf(file));
        fi.setSource(new FileDataSource(file));
        return fi;
    }

    private boolean submitFile(Term t, String parentRelative, FileInfo fi, File fileRef, TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreErrors)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

        String fileString = fileRef.getAbsolutePath();
        long fileSize = fileRef.length();
        String relPath = relativePath(parentRelative);
        File base = this.rootFile;
        // Read before execute, since the TermCompiler may set an id on the info; only infos whose
        // id was negative beforehand are counted and reported done after acceptance.
        boolean countWhenDone = fi.getId() < 0L;
        boolean accepted = termCompiler.execute(t, relPath, fi, new FileContentProvider(this, base, fileRef, t, fileString, fileSize, warnOnError, ignoreErrors, parentRelative));
        if (!accepted) {
            notifyFileRejected(t, fileString, fileSize);
        } else if (countWhenDone) {
            incrementProcessedCount();
            notifyFileDone(t, fileString, fileSize);
        }
        // The callback advances once per submitted file whether the TermCompiler accepted it or
        // not.
        if (cb != null) {
            cb.advance(1);
        }
        return accepted;
    }

    private boolean submitSingleFile(Term t, String parentRelativePath, File absFile, int limit, FileInfo fi, TermCompiler termCompiler, ChunkProcessor callback, boolean warnOnError, boolean ignoreError)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

        List files = new ArrayList(1);
        files.add(absFile);
        // The limit value, the term's archive type in processFile, is passed through untouched to
        // the archive writer.
        return submitFileList(t, parentRelativePath, files, limit, fi, termCompiler, callback, warnOnError, ignoreError);
    }

    private boolean submitFileList(Term t, String parentRelative, List files, int limit, FileInfo fi, TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreError)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // Same retry scheme as processFileWithRetry, around building and submitting the archive
        // for the whole list.
        boolean retry = true;
        long startTime = Clock.now();
        while (retry) {
            try {
                return prepareArchive(t, parentRelative, files, limit, fi, termCompiler, cb, warnOnError, ignoreError);
            } catch (TransientFailure e) {
                retryAfterFailure(t, parentRelative, e, startTime);
            } catch (TransientIOFailure e) {
                retryAfterFailure(t, parentRelative, e, startTime);
            }
        }
        return false;
    }

    private boolean prepareArchive(Term t, String parentRelative, List files, int limit, FileInfo fi, TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreError)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

        if (fi == null) {
            fi = new FileInfo();
        }
        // Starts at -1 so any real time wins; an empty list leaves -1, one millisecond before the
        // epoch, as the archive's time.
        long modTime = -1L;
        // The archive's time is the newest modification time anywhere in the listed files and
        // their subtrees.
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            modTime = latestModified(file, modTime);
        }
        fi.setMimeType("application/arc-archive");
        fi.setLastModified(new Date(modTime));
        // An action already set on the info wins over the term's action.
        if ((t.getAction() != null) && (fi.getAction() == null)) {
            fi.setAction(t.getAction());
        }
        // With a pool the write runs in the task, so this method returns true as soon as the work
        // is queued.
        if (this.executor == null) {
            writeArchive(t, parentRelative, fi, files, limit, termCompiler, cb, warnOnError, ignoreError);
        } else {
            this.executor.submit(new WriteArchiveTask(this, t, parentRelative, fi, files, limit, termCompiler, cb, warnOnError, ignoreError));
        }
        return true;
    }

    private void writeArchive(Term t, String parentRelative, FileInfo fi, List files, int limit, TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreError)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        String relPath = relativePath(parentRelative);
        File base = this.rootFile;
        termCompiler.execute(t, relPath, fi, new ArchiveContentProvider(this, base, files, limit, t, cb, fi.getMimeType()));
    }

    /**
     * Returns the larger of time and the newest modification time in file's subtree. Example: time
     * -1, a directory at 100 holding a child at 250 gives 250.
     */
    private static long latestModified(File file, long time) {
        long modTime = file.lastModified();
        if (modTime > time) {
            time = modTime;
        }
        if (file.isDirectory()) {
            File[] subfiles = FileUtil.listFiles(file);
            // A null listing, such as from an unreadable directory, leaves the directory's own
            // time as the result.
            if (subfiles != null) {
                for (int j = 0; j < subfiles.length; j++) {
                    modTime = latestModified(subfiles[j], time);
                    if (modTime > time) {
                        time = modTime;
                    }
                }
            }
        }
        return time;
    }

    private void addToArchive(Term t, ChunkProcessor cb, ArchiveStream as, String archiveParentPath, File file, String compression) throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // Only when active are missing or unreadable entries reported as ignored and left out of
        // the archive.
        if (isActive()) {
            if ((!FileUtil.exists(file)) || (!file.canRead())) {
                notifyItemIgnored(t, file.getAbsolutePath());
                return;
            }
        }

        if (isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        }


        // Entry names always use '/' and start at the top-level file's own name. Example: a
        // directory in holding a.txt, added with a null parent, gives the entry in/a.txt.
        if (file.isDirectory()) {
            String nextParent;
            if (archiveParentPath == null) {
                nextParent = file.getName();
            } else {
                nextParent = archiveParentPath + "/" + file.getName();
            }
            File[] fi = FileUtil.listFiles(file);
            if (ArrayUtils.lengthOf(fi) > 0) {
                for (int i = 0; i < fi.length; i++) {
                    // Compression is passed as null for nested entries, so only the top-level
                    // call's setting reaches the stream directly.
                    addToArchive(t, cb, as, nextParent, fi[i], null);
                }
            }
        } else {
            String fileString = null;
            if (archiveParentPath == null) {
                fileString = file.getName();
            } else {
                fileString = archiveParentPath + "/" + file.getName();
            }
            String outerName = file.getAbsolutePath();
            long size = 0L;
            if (file.isFile()) {
                size = FileUtil.sizeOf(file);
            }
            notifyFileSkipped(t, outerName, size);

            FileStream f = new FileStream(file);
            try {
                // The input is wrapped so bytes read into the archive are reported as progress;
                // the file stream is closed even when the add fails.
                as.add(compression, fileString, wrapInput(f));
            } finally {
                f.close();
            }
            notifyFileDone(t, outerName, size);
            if (cb != null) {
                cb.advance(1);
            }
        }
    }

    /**
     * Depth-first: every file and directory in the tree must settle before the tree is accepted,
     * and the first one that does not settle makes the result false.
     */
    public boolean acceptTree(Term t, File child) throws FileSystemCompiler.ExTerminated, InterruptedException {
        if (!waitUntilStable(t, child)) {
            return false;
        }
        if (child.isDirectory()) {
            File[] subFiles = FileUtil.listFiles(child);
            // An unlistable directory counts as accepted once the directory itself is stable.
            if (subFiles == null) {
                return true;
            }
            for (int i = 0; i < subFiles.length; i++) {
                if (!acceptTree(t, subFiles[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean waitUntilStable(Term t, File file) throws FileSystemCompiler.ExTerminated, InterruptedException {
        // A zero quiet period or zero maximum wait turns the stability check off.
        if ((this.maxWaitMillis == 0L) || (this.quietMillis == 0L)) {
            return true;
        }
        long waited = 0L;
        long currentTime = Clock.now();
        // Example: with a 30 s quiet period a file last changed 12 s ago is polled once a second,
        // about 18 times, until it is 30 s old; if it keeps changing for 10 minutes the result is
        // false.
        if (currentTime - file.lastModified() >= this.quietMillis) {
            return true;
        }
        // A modification time more than one quiet period in the future can never age into the
        // quiet window, so stability is judged by whether the time stops changing instead.
        if (file.lastModified() > currentTime + this.quietMillis) {
            return waitForChange(t, file);
        }
        while (waited < this.maxWaitMillis) {
            notifyFileFinished(t, file.getAbsolutePath(), FileUtil.sizeOf(file));
            Thread.sleep(1000L);
            if (isTerminated()) {
                throw new FileSystemCompiler.ExTerminated();
            }
            waited += 1000L;
            if (Clock.now() - file.lastModified() >= this.quietMillis) {
                return true;
            }
        }
        return false;
    }

    // Used when the modification time lies in the future: waits until it stops changing.
    private boolean waitForChange(Term t, File f) throws FileSystemCompiler.ExTerminated, InterruptedException {
        long waited = 0L;
        long newTime = f.lastModified();
        // Example: with the 30 s and 10 minute settings the time is compared every 30 s for up to
        // 20 rounds; an unchanged time in one round counts as stable.
        while (waited < this.maxWaitMillis) {
            for (long i = 0L; i < this.quietMillis; i += 1000L) {
                notifyFileFinished(t, f.getAbsolutePath(), FileUtil.sizeOf(f));
                Thread.sleep(1000L);
                if (isTerminated()) {
                    throw new FileSystemCompiler.ExTerminated();
                }
            }
            long curTime = f.lastModified();
            if (curTime == newTime) {
                return true;
            }
            newTime = curTime;
            waited += this.quietMillis;
        }
        return false;
    }

    /**
     * Blocks until queued tasks are done, then shuts the pool down even when the wait throws.
     */
    public void finish() {
        if (this.executor == null) {
            return;
        }
        try {
            this.executor.waitForCompletion();
        } finally {
            this.executor.shutdown();
        }
    }


    /**
     * These static methods give other classes access to the private steps they forward to; each
     * simply delegates on the given compiler.
     */
    public static boolean invokeSubmitFile(
            FileSystemCompiler compiler, Term term, String parentRelativePath, FileInfo fi, File fileRef,
            TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreErrors)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

        return compiler.submitFile(term, parentRelativePath, fi, fileRef, termCompiler, cb, warnOnError, ignoreErrors);
    }


    public static void invokeWriteArchive(
            FileSystemCompiler compiler, Term term, String parentRelativePath, FileInfo fileInfo, List files, int limit,
            TermCompiler termCompiler, ChunkProcessor cb, boolean warnOnError, boolean ignoreErrors)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch,
            ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        compiler.writeArchive(term, parentRelativePath, fileInfo, files, limit, termCompiler, cb, warnOnError, ignoreErrors);
    }


    public static void invokeNotifyProgress(FileSystemCompiler compiler, long size) {
        compiler.notifyProgress(size);
    }


    public static void invokeNotifyFileSkipped(FileSystemCompiler compiler, Term term, String s, long size) {
        compiler.notifyFileSkipped(term, s, size);
    }


    public static void invokeNotifyFileDone(FileSystemCompiler compiler, Term term, String s, long size) {
        compiler.notifyFileDone(term, s, size);
    }


    public static void invokeNotifyFileStarted(FileSystemCompiler compiler, Term term, String absolutePath, long size) {
        compiler.notifyFileStarted(term, absolutePath, size);
    }



    public static ThrottledOutput invokeWrapOutput(FileSystemCompiler compiler, OutputStream stream) {
        return compiler.wrapOutput(stream);
    }


    public static void invokeIncrementProcessedCount(FileSystemCompiler compiler) {
        compiler.incrementProcessedCount();
    }


    public static String invokeParentRelativePath(FileSystemCompiler compiler, String absPath) {
        return compiler.parentRelativePath(absPath);
    }


    public static void invokeAddToArchive(FileSystemCompiler compiler, Term term, ChunkProcessor processor, ArchiveStream archiveStream, String s, File src,
                                          String compression)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        compiler.addToArchive(term, processor, archiveStream, s, src, compression);
    }


    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The compilation was stopped before it finished.
     */
    public static class ExTerminated extends Exception {
        public ExTerminated() {
            super("The compilation was terminated");
        }
    }
}
