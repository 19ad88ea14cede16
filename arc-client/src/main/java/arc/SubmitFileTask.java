/*
 * Carries the arguments of one file submission, so that the call to
 * FileSystemCompiler.invokeSubmitFile can run later on a pool thread instead of the caller's. The
 * fields are set once in the constructor and never changed. Any throwable, checked or not, leaves
 * run through WorkerPool.rethrow without wrapping. WorkerPool.submit's wrapper then keeps only the
 * first such failure for waitForCompletion.
 */
package arc;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Submits one file to the term compiler on a pool thread.
 */
public class SubmitFileTask implements Runnable {

    private final FileSystemCompiler compiler;
    private final Term term;
    private final String parentRelativePath;
    private final FileInfo fileInfo;
    private final File file;
    private final TermCompiler termCompiler;
    private final ChunkProcessor callback;
    private final boolean warnOnError;
    private final boolean ignoreErrors;

    /**
     * Only stores the arguments; nothing is submitted until the pool calls run.
     */
    public SubmitFileTask(FileSystemCompiler compiler, Term term, String parentRelativePath, FileInfo fileInfo, File file,
                          TermCompiler termCompiler, ChunkProcessor callback, boolean warnOnError, boolean ignoreErrors) {
        this.compiler = compiler;
        this.term = term;
        this.parentRelativePath = parentRelativePath;
        this.fileInfo = fileInfo;
        this.file = file;
        this.termCompiler = termCompiler;
        this.callback = callback;
        this.warnOnError = warnOnError;
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    public void run() {
        try {
            // run cannot declare checked exceptions, so anything invokeSubmitFile throws is passed
            // to rethrow, which throws the same object unchecked.
            FileSystemCompiler.invokeSubmitFile(this.compiler, this.term, this.parentRelativePath, this.fileInfo, this.file,
                    this.termCompiler, this.callback, this.warnOnError, this.ignoreErrors);
        } catch (Throwable t) {
            // The pool records the failure and rethrows it from waitForCompletion.
            throw WorkerPool.rethrow(t);
        }
    }
}
