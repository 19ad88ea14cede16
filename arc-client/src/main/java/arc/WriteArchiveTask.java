/*
 * Carries the arguments of one archive write, so that FileSystemCompiler.invokeWriteArchive can
 * run later on a pool thread. The files list and limit are passed on unchanged together with the
 * rest of the arguments. Failures leave run unwrapped through WorkerPool.rethrow, and the pool's
 * wrapper records the first one for waitForCompletion.
 */
package arc;

import arc.file.matching.FileSystemCompiler;

import java.util.List;

/**
 * Writes one archive of files to the term compiler on a pool thread.
 */
public class WriteArchiveTask implements Runnable {

    private final FileSystemCompiler compiler;
    private final Term term;
    private final String parentRelativePath;
    private final FileInfo fileInfo;
    /**
     * The caller's list itself is kept, not a copy, so any change the caller makes before the task
     * runs is seen by invokeWriteArchive.
     */
    private final List files;
    private final int limit;
    private final TermCompiler termCompiler;
    private final ChunkProcessor callback;
    private final boolean warnOnError;
    private final boolean ignoreErrors;

    /**
     * Only stores the arguments; the archive is written when the pool calls run.
     */
    public WriteArchiveTask(FileSystemCompiler compiler, Term term, String parentRelativePath, FileInfo fileInfo, List files, int limit,
                            TermCompiler termCompiler, ChunkProcessor callback, boolean warnOnError, boolean ignoreErrors) {
        this.compiler = compiler;
        this.term = term;
        this.parentRelativePath = parentRelativePath;
        this.fileInfo = fileInfo;
        this.files = files;
        this.limit = limit;
        this.termCompiler = termCompiler;
        this.callback = callback;
        this.warnOnError = warnOnError;
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    public void run() {
        try {
            // run cannot declare checked exceptions, so whatever invokeWriteArchive throws goes
            // through rethrow as the same object, unchecked.
            FileSystemCompiler.invokeWriteArchive(this.compiler, this.term, this.parentRelativePath, this.fileInfo, this.files, this.limit,
                    this.termCompiler, this.callback, this.warnOnError, this.ignoreErrors);
        } catch (Throwable t) {
            // The pool records the failure and rethrows it from waitForCompletion.
            throw WorkerPool.rethrow(t);
        }
    }
}
