package arc.file.matching;

import app.util.Clock;
import arc.archive.ArchiveXmlOutput;
import app.util.FileMetadata;
import app.util.Construct;
import app.util.ConstructHandler;
import app.util.FileCursor;
import app.util.PoolThreadFactory;
import app.util.StreamWriteHook;
import app.util.StreamReadHook;
import app.util.FileEntryCallback;
import app.util.ArchiveEntryCallback;
import app.util.ArchiveTask;
import app.util.FileTask;
import app.util.CompilerListener;
import app.util.Profile;
import app.util.FileTreeCursor;
import app.util.ProgressMonitor;
import app.util.CompilerUtils;
import app.util.CompilerOptions;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import app.util.FileByteSource;
import app.util.InputSource;
import app.util.InputFilter;
import app.util.OutputFilter;
import app.util.TaskPool;
import app.util.FileInfo;
import app.util.FileUtils;
import app.util.ArrayUtils;
import app.util.StringUtils;
import app.util.ArchiveWriter;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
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

public class FileSystemCompiler {
    public static final String separator = File.separator;

    private long quietPeriodMillis;
    private long maxWaitMillis;
    private File rootFile;
    private String rootPath;
    private long constructCount;
    private long fileCount;
    private long bytesDone;
    private Stack profileStack;
    private Profile currentProfile;
    private boolean terminated;
    private List listeners;
    private boolean enabled;
    private long maxAgeMillis;
    private boolean debugEnabled;

    private int threadCount = 1;

    private TaskPool taskPool;

    private ProgressMonitor progressMonitor;
    private static ThreadLocal depthTracker = new ThreadLocal();

    /**
     * The compiler is built around the parent folder of root: rootPath is that folder's absolute
     * path with any trailing separator removed, and stays null for a null root or one with no
     * parent. Relative names therefore start with root's own name.
     */
    public FileSystemCompiler(File root, Profile profile, int threadCount) {
        this.profileStack = new Stack();
        this.currentProfile = null;
        this.pushProfile(profile.getRoot());
        this.quietPeriodMillis = 30000L;
        this.maxWaitMillis = 600000L;
        this.rootFile = root;
        if (root != null) {
            this.rootPath = root.getParentFile() == null ? null : root.getParentFile().getAbsolutePath();
        }

        if (this.rootPath != null && this.rootPath.endsWith(separator)) {
            this.rootPath = this.rootPath.substring(0, this.rootPath.length() - separator.length());
        }

        this.constructCount = 0L;
        this.fileCount = 0L;
        this.bytesDone = 0L;
        this.terminated = false;
        this.listeners = null;
        this.enabled = true;
        this.maxAgeMillis = 86400000L;
        this.debugEnabled = false;
        this.threadCount = threadCount;
        // A pool is created only for more than one thread; with a null pool every file and archive
        // is compiled inline on the caller's thread.
        if (this.threadCount > 1) {
            this.taskPool = new TaskPool("FCP", this.threadCount, new PoolThreadFactory(this));
        }

    }

    public void setProgressMonitor(ProgressMonitor monitor) {
        this.progressMonitor = monitor;
    }

    public void applyOptions(CompilerOptions options) {
        CompilerUtils.setOptions(options);
    }

    /**
     * Listeners are kept in a Vector, created on first use; with none added every notify method
     * does nothing.
     */
    public void addListener(CompilerListener listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        this.listeners.add(listener);
    }

    private void notifyFileStarted(Construct construct, String path, long size) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).fileStarted(construct, path, size);
            }

        }
    }

    private void notifyFileFinished(Construct construct, String path, long size) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).fileFinished(construct, path, size);
            }

        }
    }

    private void notifyFileSkipped(Construct construct, String path, long size) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).fileSkipped(construct, path, size);
            }

        }
    }

    /**
     * Synchronized, like incrementCompleted and notifyFileCompleted, because pool threads can
     * report from several threads at once.
     */
    private synchronized void notifyFileProcessed(Construct construct, String path, long size) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).fileProcessed(construct, path, size);
            }

        }
    }

    private void notifyBytesRead(long bytes) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).bytesRead(bytes);
            }

        }
    }

    private void notifyConstructStarted(Construct construct, String path) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).constructStarted(construct, path);
            }

        }
    }

    private void notifyConstructFinished(Construct construct, String path) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).constructFinished(construct, path);
            }

        }
    }

    private synchronized void incrementCompleted() {
        ++this.fileCount;
    }

    private synchronized void notifyFileCompleted(Construct construct, String path, long size) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).fileCompleted(construct, path, size);
            }

        }
    }

    private void notifyError(Construct construct, String path, Throwable error) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                ((CompilerListener)this.listeners.get(i)).error(construct, path, error);
            }

        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public long getFileCount() {
        return this.fileCount;
    }

    private synchronized void terminate() {
        this.terminated = true;
    }

    /**
     * Sets the flag that the walk, retry and wait loops check, then shuts the pool down without
     * waiting for queued tasks.
     */
    public void stop() {
        this.terminate();
        if (this.taskPool != null) {
            this.taskPool.shutdown();
        }

    }

    public synchronized boolean isTerminated() {
        return this.terminated;
    }

    /**
     * Names are resolved against the whole stack; an unknown name is thrown unchecked through
     * sneakyThrow, though it is a checked Exception.
     */
    public void enterProfile(String name) {
        try {
            Profile profile = this.findProfile(name, this.profileStack.size() - 1);
            if (profile == null) {
                throw new Exception("Profile not found: " + name);
            } else {
                this.pushProfile(profile);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Looks up a profile from the given stack index down to the bottom, so the innermost profile
     * wins when names repeat and outer ones act as fallbacks.
     */
    private Profile findProfile(String name, int stackIndex) {
        Profile profile = ((Profile)this.profileStack.get(stackIndex)).getProfile(name);
        if (profile != null) {
            return profile;
        } else if (stackIndex == 0) {
            return null;
        } else {
            return this.findProfile(name, stackIndex - 1);
        }
    }

    private void pushProfile(Profile profile) {
        this.profileStack.push(profile);
        this.currentProfile = profile;
    }

    /**
     * The root profile is pushed in the constructor; popping it empties the stack, and peek then
     * throws EmptyStackException.
     */
    public void popProfile() {
        this.profileStack.pop();
        this.currentProfile = (Profile)this.profileStack.peek();
    }

    /**
     * Counts parent steps from file up to the root file; returns -1 when the root is not an
     * ancestor, e.g. root/a/b.txt gives 2 and root itself gives 0.
     */
    public int getDepth(File file) {
        int depth = 0;

        for(File current = file; !current.equals(this.rootFile); ++depth) {
            current = current.getParentFile();
            if (current == null) {
                return -1;
            }
        }

        return depth;
    }

    public Construct getConstruct(String name) {
        try {
            Construct construct = this.findConstruct(name, this.profileStack.size() - 1);
            if (construct == null) {
                throw new Exception("Construct not found: " + name);
            } else {
                return construct;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same innermost-first search as findProfile, for constructs.
     */
    private Construct findConstruct(String name, int stackIndex) {
        Construct construct = ((Profile)this.profileStack.get(stackIndex)).getConstruct(name);
        if (construct != null) {
            return construct;
        } else {
            if (stackIndex == 0) {
                construct = null;
            } else {
                construct = this.findConstruct(name, stackIndex - 1);
            }

            return construct;
        }
    }

    public boolean compile(ConstructHandler handler, boolean skipOnError, boolean logErrors)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        return this.compileCursor(new FileTreeCursor(this.rootFile), handler, skipOnError, logErrors);
    }

    public boolean compileCursor(FileCursor fileCursor, ConstructHandler handler, boolean errorHanlder, boolean onRecover) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        return this.compileCursorAndPop(fileCursor, handler, errorHanlder, onRecover, false);
    }

    /**
     * One match per step: a cursor position no construct claims is skipped, and the first
     * construct whose compile returns false stops the walk with false.
     */
    public boolean compileCursorAndPop(FileCursor fileCursor, ConstructHandler handler, boolean errorHanlder, boolean onRecover, boolean popAfterFirst) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        boolean result;
        while(fileCursor.hasNext()) {
            // Counts every matching attempt, including positions that are skipped.
            ++this.constructCount;
            Construct construct = this.currentProfile.match(this, fileCursor);
            if (construct == null) {
                fileCursor.skip();
            } else if (!construct.compile(this, fileCursor, handler, errorHanlder, onRecover)) {
                result = false;
                return result;
            }

            // With popAfterFirst set, the profile in force for the first match is popped after
            // that step only, so later entries are matched against the enclosing profile.
            if (popAfterFirst) {
                this.popProfile();
                popAfterFirst = false;
            }
        }

        result = true;
        return result;
    }

    /**
     * Turns an absolute path under rootPath into one relative to it, e.g. with rootPath /data,
     * /data/set/a.txt becomes set/a.txt. The +1 skips the separator, so the path must be longer
     * than rootPath and lie below it.
     */
    private String toRelativePath(String absolutePath) {
        if (this.rootPath == null) {
            return absolutePath;
        } else if (absolutePath.equals(this.rootPath)) {
            int separatorIndex = absolutePath.lastIndexOf(File.separator);
            return separatorIndex == -1 ? absolutePath : absolutePath.substring(separatorIndex + 1);
        } else {
            return absolutePath.substring(this.rootPath.length() + 1);
        }
    }

    /**
     * Returns the parent of a path relative to rootPath, or null when the parent is rootPath
     * itself or the path is not longer than rootPath.
     */
    private String parentRelativePath(String absolutePath) {
        if (this.rootPath == null) {
            return absolutePath;
        } else if (absolutePath.length() <= this.rootPath.length()) {
            return null;
        } else {
            // 47 is the char code of '/', so only forward slashes split here, unlike
            // toRelativePath which uses File.separator.
            int separatorIndex = absolutePath.lastIndexOf(47);
            if (separatorIndex == -1) {
                return null;
            } else {
                String parentPath = absolutePath.substring(0, separatorIndex);
                return parentPath.equals(this.rootPath) ? null : parentPath.substring(this.rootPath.length() + 1);
            }
        }
    }

    private void beginProgress(File file) {
        if (this.progressMonitor != null) {
            // A null depth marks the outermost call on this thread: e.g. nested entries give
            // depths 1, 2, 3, and only the first calls begin.
            Integer depth = (Integer)depthTracker.get();
            if (depth != null) {
                depthTracker.set(depth + 1);
            } else {
                depthTracker.set(1);

                try {
                    this.progressMonitor.begin(file.getAbsoluteFile());
                } catch (Throwable error) {
                    // If begin fails, endProgress runs at once with that error, which clears the
                    // depth and rethrows, so the caller never runs with a half-opened monitor.
                    this.endProgress(error);
                }

            }
        }
    }

    // Only the outermost call finishes the pool and the monitor; nested calls just unwind the depth.
    private void endProgress(Throwable error) {
        try {
            // Nesting is tracked per thread, so only the call that took the depth from null to 1
            // waits for pooled tasks and ends the monitor; inner calls just decrement.
            if (this.progressMonitor != null) {
                Integer depth = (Integer)depthTracker.get();
                if (depth != null) {
                    if (depth > 1) {
                        depthTracker.set(depth - 1);
                    } else {
                        // Waiting on the pool before ending the monitor lets queued FileTask and
                        // ArchiveTask work still advance progress inside the same begin/end pair.
                        try {
                            if (this.taskPool != null) {
                                this.taskPool.waitUntilDone();
                            }

                            this.progressMonitor.end();
                        } catch (Throwable endError) {
                            // An error raised while ending is rethrown only when no earlier error
                            // was passed in, so the first failure is the one the caller sees.
                            if (error == null) {
                                throw endError;
                            }
                        } finally {
                            // The depth is cleared even when ending fails, so the next outermost
                            // call on this thread starts again at 1 and calls begin.
                            depthTracker.remove();
                        }

                        // The error passed in is rethrown only after cleanup, so compileEntry's
                        // failure still propagates once the monitor is closed.
                        if (error != null) {
                            throw error;
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Archive constructs send the file through the list path as a one-element list; other
     * constructs get the construct's MIME type and go through the single-file retry path. Progress
     * is opened before and closed after either route, also when it throws.
     */
    public void compileEntry(Construct construct, String relativePath, File file, ConstructHandler handler, FileMetadata metadata, boolean errorFlag, boolean verifyFlag) throws FileSystemCompiler.ExTerminated {
        if (this.isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        } else {
            metadata.setNamespace(construct.getNamespace());
            this.beginProgress(file);

            try {
                if (construct.isArchive()) {
                    this.compileSingleListed(construct, relativePath, file, construct.getArchiveType(), metadata, handler, this.progressMonitor, errorFlag, verifyFlag);
                } else {
                    metadata.setMimeType(construct.getMimeType());
                    this.compileFileWithRetry(construct, relativePath, file, metadata, handler, this.progressMonitor, errorFlag, verifyFlag);
                }
                this.endProgress(null);
            } catch (Throwable error) {
                this.endProgress(error);
            }

        }
    }

    /**
     * Applies to TransientFailure and TransientIOFailure from the retry loops. Once more than
     * maxAgeMillis (default 86400000 ms, one day) has passed since the first attempt, the error is
     * rethrown; otherwise listeners get it and the thread waits before the next try.
     */
    private void backOff(Construct construct, String relativePath, Throwable error, long startTime) {
        try {
            if (this.isTerminated()) {
                throw new FileSystemCompiler.ExTerminated();
            } else {
                long now = Clock.now();
                long elapsed = now - startTime;
                long maxAge = this.maxAgeMillis;
                // Elapsed time counts from the first attempt of this file or list, not from the
                // last failure, so repeated failures share one budget.
                if (elapsed > maxAge) {
                    throw error;
                } else {
                    this.notifyError(construct, relativePath, error);
                    long waited = 0L;

                    // Waits 10 seconds in 1 second steps, checking for termination each step so
                    // that stop() takes effect within about a second.
                    while(waited < 10000L) {
                        if (this.isTerminated()) {
                            throw new FileSystemCompiler.ExTerminated();
                        }

                        waited += 1000L;

                        try {
                            Thread.sleep(1000L);
                        } catch (Throwable sleepError) {
                            throw sleepError;
                        }
                    }

                    this.notifyConstructFinished(construct, relativePath);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void compileFiles(Construct construct, List files, ConstructHandler handler, FileMetadata metadata, boolean checksumCheck, boolean sizeCheck) throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        this.compileFileList(construct, this.rootPath, files, handler, metadata, checksumCheck, sizeCheck);
    }

    public void compileFileList(Construct construct, String relativePath, List files, ConstructHandler handler, FileMetadata metadata, boolean checksumCheck, boolean sizeCheck) throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        if (this.isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        } else {
            // Metadata is created only when there is a namespace to carry; with no namespace a
            // null metadata is passed on as is.
            if (StringUtils.isNotEmpty(construct.getNamespace())) {
                if (metadata == null) {
                    metadata = new FileMetadata();
                }

                metadata.setNamespace(construct.getNamespace());
            }

            if (construct.isArchive()) {
                this.compileListWithRetry(construct, relativePath, files, construct.getArchiveType(), metadata, handler, this.progressMonitor, checksumCheck, sizeCheck);
            } else {
                // Files are compiled in list order and the first one returning false stops the
                // rest.
                for(int i = 0; i < files.size(); ++i) {
                    if (!this.compileFileWithRetry(construct, relativePath, (File)files.get(i), metadata, handler, this.progressMonitor, checksumCheck, sizeCheck)) {
                        break;
                    }
                }
            }

        }
    }

    private OutputFilter createOutput(OutputStream stream) {
        return new OutputFilter(new StreamWriteHook(this), stream, -1L, false);
    }

    private InputFilter createInput(InputSource source) {
        return new InputFilter(new StreamReadHook(this), source, false);
    }

    private boolean compileFileWithRetry(Construct construct, String relativePath, File file, FileMetadata metadata, ConstructHandler handler, ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag) throws FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        long startTime = Clock.now();
        boolean retry = true;

        // retry is never cleared; the loop ends only by returning a result or by backOff throwing
        // (age exceeded, terminated or interrupted), so the trailing return false is never
        // reached.
        while(retry) {
            try {
                return this.compileFileOnce(construct, relativePath, file, metadata, handler, progressMonitor, errorFlag, verifyFlag);
            } catch (TransientFailure failure) {
                this.backOff(construct, relativePath, failure, startTime);
            } catch (TransientIOFailure failure) {
                this.backOff(construct, relativePath, failure, startTime);
            }
        }

        return false;
    }

    private boolean compileFileOnce(Construct construct,
                                    String relativePath,
                                    File file, FileMetadata metadata,
                                    ConstructHandler constructHandler, ProgressMonitor progressMonitor,
                                    boolean skipOnErrorFlag, boolean validateChecksum) throws TransientFailure, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException, InterruptedException {
        if (this.isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        } else {
            boolean result;
            // Directories are walked depth-first, building each child's relative path with the
            // platform separator; a false from any child stops the walk.
            if (file.isDirectory()) {
                File[] children = FileUtils.listFiles(file);
                if (ArrayUtils.length(children) > 0) {
                    for(int i = 0; i < children.length; ++i) {
                        File child = children[i];
                        if (!this.compileFileWithRetry(construct,
                                relativePath + separator + child.getName(), child, metadata, constructHandler,
                                progressMonitor, skipOnErrorFlag, validateChecksum)){
                            result = false;
                            return result;
                        }
                    }
                } else if (this.taskPool == null) {
                    this.compileSingleFile(construct, relativePath, metadata, file, constructHandler, progressMonitor, skipOnErrorFlag, validateChecksum);
                } else {
                    FileTask fileTask = new FileTask(this, construct, relativePath, metadata, file, constructHandler, progressMonitor, skipOnErrorFlag, validateChecksum);
                    this.taskPool.execute(fileTask);
                }
            } else {
                String absolutePath = file.getAbsolutePath();
                long size = FileUtils.length(file);
                this.notifyFileStarted(construct, absolutePath, size);
                // Files the construct does not accept are reported as processed and not sent to
                // the handler.
                if (construct.accepts(this, file)) {
                    // Only accepted files wait to settle; if the file keeps changing past the cap,
                    // false stops this construct's walk.
                    if (!this.waitUntilSettled(construct, file)) {
                        result = false;
                        return result;
                    }

                    // Each file gets its own copy of the metadata, so per-file time, length and
                    // file info do not leak into the shared template or into queued tasks.
                    FileMetadata fileMetadata = this.withFileMetadata(metadata, file);
                    // With a pool the task is queued and true is returned at once; the handler's
                    // own result is then not seen by this walk.
                    if (this.taskPool == null) {
                        this.compileSingleFile(construct, relativePath, fileMetadata, file, constructHandler, progressMonitor, skipOnErrorFlag, validateChecksum);
                    } else {
                        FileTask fileTask = new FileTask(this, construct, relativePath, fileMetadata, file, constructHandler, progressMonitor, skipOnErrorFlag, validateChecksum);
                        this.taskPool.execute(fileTask);
                    }
                } else {
                    this.notifyFileProcessed(construct, absolutePath, size);
                }
            }

            result = true;
            return result;
        }
    }

    /**
     * Keeps the template untouched, relying on copy() to give an independent object.
     */
    private FileMetadata withFileMetadata(FileMetadata metadata, File file) {
        FileMetadata newMetadata = metadata.copy();
        newMetadata.setLastModified(new Date(file.lastModified()));
        newMetadata.setLength(FileUtils.length(file));
        newMetadata.setFileInfo(new FileInfo(file));
        return newMetadata;
    }

    private boolean compileSingleFile(Construct construct, String relativePath, FileMetadata metadata, File file, ConstructHandler handler, ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag) throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        String absolutePath = file.getAbsolutePath();
        long length = file.length();
        String relativeName = this.toRelativePath(relativePath);
        File rootFile = this.rootFile;
        // A negative id marks an entry not yet known, and only such entries are counted and
        // reported as completed once the handler accepts them.
        boolean isNew = metadata.getId() < 0L;

        FileEntryCallback entryCallback = new FileEntryCallback(this, rootFile, file, construct, absolutePath, length, errorFlag, verifyFlag, relativePath);
        boolean entryHandled = handler.handle(construct, relativeName, metadata, entryCallback);
        // When the handler declines the entry it is reported as processed rather than completed.
        if (!entryHandled) {
            this.notifyFileProcessed(construct, absolutePath, length);
        } else if (isNew) {
            this.incrementCompleted();
            this.notifyFileCompleted(construct, absolutePath, length);
        }

        // Progress advances by one whether or not the handler took the entry.
        if (progressMonitor != null) {
            progressMonitor.advance(1);
        }

        return entryHandled;
    }

    private boolean compileSingleListed(Construct construct, String relativePath, File file, int archiveType, FileMetadata metadata, ConstructHandler handler, ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag) throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        ArrayList files = new ArrayList(1);
        files.add(file);
        return this.compileListWithRetry(construct, relativePath, files, archiveType, metadata, handler, progressMonitor, errorFlag, verifyFlag);
    }

    private boolean compileListWithRetry(Construct construct, String relativePath, List files, int archiveType, FileMetadata metadata, ConstructHandler handler, ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag) throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        long startTime = Clock.now();
        boolean retry = true;

        // Same retry rule as compileFileWithRetry: each transient failure goes through backOff
        // against one start time.
        while(retry) {
            try {
                return this.compileListOnce(construct, relativePath, files, archiveType, metadata, handler, progressMonitor, errorFlag, verifyFlag);
            } catch (TransientFailure failure) {
                this.backOff(construct, relativePath, failure, startTime);
            } catch (TransientIOFailure failure) {
                this.backOff(construct, relativePath, failure, startTime);
            }
        }

        return false;
    }

    private boolean compileListOnce(Construct construct, String relativePath,
                                    List fileList, int archiveType,
                                    FileMetadata metadata, ConstructHandler handler, ProgressMonitor progressMonitor,
                                    boolean errorFlag, boolean verifyFlag) throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        if (metadata == null) {
            metadata = new FileMetadata();
        }

        // The list's modification time is the newest time over all listed files and their
        // descendants; it stays -1 for an empty list.
        long listLastModified = -1L;
        for(int i = 0; i < fileList.size(); ++i) {
            File listedFile = (File)fileList.get(i);
            listLastModified = latestModified(listedFile, listLastModified);
        }

        metadata.setMimeType("application/arc-archive");
        metadata.setLastModified(new Date(listLastModified));
        // Construct-level metadata is used only when the caller supplied none, so metadata set by
        // the caller takes priority.
        if (construct.getMetadata() != null && metadata.getMetadata() == null) {
            metadata.setMetadata(construct.getMetadata());
        }

        // Archives are built inline or queued just like single files; with a pool this returns
        // true before the archive is written.
        if (this.taskPool == null) {
            this.compileArchive(construct, relativePath, metadata, fileList, archiveType, handler, progressMonitor, errorFlag, verifyFlag);
        } else {
            ArchiveTask archiveTask = new ArchiveTask(this, construct, relativePath, metadata, fileList, archiveType, handler, progressMonitor, errorFlag, verifyFlag);
            this.taskPool.execute(archiveTask);
        }

        return true;
    }

    private void compileArchive(Construct construct, String relativePath, FileMetadata metadata, List files, int archiveType, ConstructHandler constructHandler, ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag) throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        String archiveEntryName = this.toRelativePath(relativePath);
        String mimeType = metadata.getMimeType();
        File rootFile = this.rootFile;

        ArchiveEntryCallback archiveEntryCallback = new ArchiveEntryCallback(this, rootFile, files, archiveType, construct, progressMonitor, mimeType);
        constructHandler.handle(construct, archiveEntryName, metadata, archiveEntryCallback);
    }

    /**
     * Recursively takes the latest modification time of a file and everything beneath it, e.g. a
     * folder at 100 holding a file at 250 gives 250. A null listing is treated as no children.
     */
    private static long latestModified(File file, long latest) {
        long fileModified = file.lastModified();
        if (fileModified > latest) {
            latest = fileModified;
        }
        if (file.isDirectory()) {
            File[] children = FileUtils.listFiles(file);
            if (children != null) {
                for (int i = 0; i < children.length; ++i) {
                    long childModified = latestModified(children[i], latest);
                    if (childModified > latest) {
                        latest = childModified;
                    }
                }
            }
        }
        return latest;
    }

    private void writeArchiveEntry(Construct construct, ProgressMonitor progressMonitor, ArchiveWriter archiveWriter, String parentPath, File file, String entryName) throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // The entry is written when checking is turned off, or when the file exists and can be
        // read; otherwise only listeners hear about it.
        if (!this.isEnabled() || FileUtils.exists(file) && file.canRead()) {
            if (this.isTerminated()) {
                throw new FileSystemCompiler.ExTerminated();
            } else {
                String entryPath;
                String absolutePath;
                if (file.isDirectory()) {
                    // Archive entry paths always use '/' whatever the platform, e.g. parent docs
                    // and file a.txt give docs/a.txt.
                    entryPath = parentPath == null ? file.getName() : parentPath + "/" + file.getName();
                    File[] children = FileUtils.listFiles(file);
                    if (ArrayUtils.length(children) > 0) {
                        for (int i = 0; i < children.length; ++i) {
                            File child = children[i];
                            // Children never get an explicit entry name; only the top-level call
                            // can pass one.
                            String childEntryName = null;
                            this.writeArchiveEntry(construct, progressMonitor, archiveWriter,
                                    entryPath, child, childEntryName);
                        }
                    }
                } else {
                    entryPath = parentPath == null ? file.getName() : parentPath + "/" + file.getName();
                    absolutePath = file.getAbsolutePath();
                    long sizeBytes = file.isFile() ? FileUtils.length(file) : 0L;
                    this.notifyFileSkipped(construct, absolutePath, sizeBytes);
                    FileByteSource byteSource = new FileByteSource(file);
                    // The byte source is closed even when adding the entry fails.
                    try {
                        archiveWriter.addEntry(entryName, entryPath, this.createInput(byteSource));
                    } finally {
                        byteSource.close();
                    }
                    this.notifyFileCompleted(construct, absolutePath, sizeBytes);
                    if (progressMonitor != null) {
                        progressMonitor.advance(1);
                    }
                }
            }
        } else {
            this.notifyConstructStarted(construct, file.getAbsolutePath());
        }
    }

    /**
     * Applies the settle wait to the given file and then to every descendant depth-first; the
     * first child still changing after the cap makes the whole tree not ready.
     */
    public boolean isTreeReady(Construct construct, File file) throws FileSystemCompiler.ExTerminated, InterruptedException {
        if (!this.waitUntilSettled(construct, file)) {
            return false;
        } else {
            if (file.isDirectory()) {
                File[] children = FileUtils.listFiles(file);
                if (children != null) {
                    for(int i = 0; i < children.length; ++i) {
                        if (!this.isTreeReady(construct, children[i])) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * A file counts as settled once its modification time is at least quietPeriodMillis old. With
     * the defaults (30000 ms quiet period, 600000 ms cap), a file touched 5 s ago is checked once
     * a second for up to 600 polls before giving up and returning false.
     */
    public boolean waitUntilSettled(Construct construct, File file) throws FileSystemCompiler.ExTerminated, InterruptedException {
        // A zero cap or zero quiet period turns waiting off and every file counts as ready.
        if (this.maxWaitMillis != 0L && this.quietPeriodMillis != 0L) {
            long waited = 0L;
            long now = Clock.now();
            if (now - file.lastModified() >= this.quietPeriodMillis) {
                return true;
            } else if (file.lastModified() > now + this.quietPeriodMillis) {
                return this.waitForModification(construct, file);
            } else {
                while(waited < this.maxWaitMillis) {
                    // Listeners are notified on every poll, so a UI can show the file still being
                    // waited on.
                    this.notifyFileFinished(construct, file.getAbsolutePath(), FileUtils.length(file));
                    Thread.sleep(1000L);
                    if (this.isTerminated()) {
                        throw new FileSystemCompiler.ExTerminated();
                    }

                    waited += 1000L;
                    long current = Clock.now();
                    if (current - file.lastModified() >= this.quietPeriodMillis) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Treats the file as settled when its modification time stays the same across a whole quiet
     * period; each changed reading restarts the comparison. With the defaults that is 30
     * one-second sleeps per check and at most 20 checks.
     */
    private boolean waitForModification(Construct construct, File file) throws FileSystemCompiler.ExTerminated, InterruptedException {
        long lastModified = file.lastModified();

        for(long waited = 0L; waited < this.maxWaitMillis; waited += this.quietPeriodMillis) {
            for(long slept = 0L; slept < this.quietPeriodMillis; slept += 1000L) {
                this.notifyFileFinished(construct, file.getAbsolutePath(), FileUtils.length(file));
                Thread.sleep(1000L);
                if (this.isTerminated()) {
                    throw new FileSystemCompiler.ExTerminated();
                }
            }

            long currentModified = file.lastModified();
            if (currentModified == lastModified) {
                return true;
            }

            lastModified = currentModified;
        }

        return false;
    }

    /**
     * Waits for all queued tasks before shutting the pool down, and shuts it down even when
     * waiting throws.
     */
    public void finish() {
        if (this.taskPool != null) {
            try {
                this.taskPool.waitUntilDone();
            } finally {
                this.taskPool.shutdown();
            }

        }
    }

    /**
     * Static bridges let tasks and callbacks outside this class reach its private steps; each
     * forwards to the instance method it calls.
     */
    public static boolean compileFileFor(FileSystemCompiler compiler, Construct construct, String relativePath,
                                  FileMetadata metadata, File file, ConstructHandler handler,
                                  ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        return compiler.compileSingleFile(construct, relativePath, metadata, file, handler, progressMonitor, errorFlag, verifyFlag);
    }

    public static void compileListFor(FileSystemCompiler compiler, Construct construct,
                               String relativePath, FileMetadata metadata, List files,
                               int archiveType, ConstructHandler constructHandler,
                               ProgressMonitor progressMonitor, boolean errorFlag, boolean verifyFlag)
            throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        compiler.compileArchive(construct, relativePath, metadata, files, archiveType,
                constructHandler, progressMonitor, errorFlag, verifyFlag);
    }

    public static void notifyBytesReadFor(FileSystemCompiler compiler, long bytes) {
        compiler.notifyBytesRead(bytes);
    }

    public static void notifyFileStartedFor(FileSystemCompiler compiler, Construct construct, String path, long size) {
        compiler.notifyFileSkipped(construct, path, size);
    }

    public static OutputFilter createOutputFor(FileSystemCompiler compiler, OutputStream stream) {
        return compiler.createOutput(stream);
    }

    public static void incrementCompletedFor(FileSystemCompiler compiler) {
        compiler.incrementCompleted();
    }

    public static void notifyFileFinishedFor(FileSystemCompiler compiler, Construct construct, String path, long size) {
        compiler.notifyFileCompleted(construct, path, size);
    }

    public static void notifyFileSkippedFor(FileSystemCompiler compiler, Construct construct, String path, long size) {
        compiler.notifyFileStarted(construct, path, size);
    }

    public static String parentRelativePathFor(FileSystemCompiler compiler, String absolutePath) {
        return compiler.parentRelativePath(absolutePath);
    }

    public static void writeArchiveEntryFor(FileSystemCompiler compiler, Construct construct,
                                     ProgressMonitor progressMonitor, ArchiveWriter archiveWriter,
                                     String parentPath, File file, String entryName)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        compiler.writeArchiveEntry(construct, progressMonitor,
                archiveWriter, parentPath, file, entryName);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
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
