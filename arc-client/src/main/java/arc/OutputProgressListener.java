package arc;

import arc.file.matching.FileSystemCompiler;

/**
 * Passes the bytes moved through a compiler's streams to its listeners, and reports a stopped
 * compiler as a cancelled transfer.
 */
public class OutputProgressListener implements CancelCheck {

    private final FileSystemCompiler compiler;

    public OutputProgressListener(FileSystemCompiler compiler) {
        this.compiler = compiler;
    }

    @Override
    public boolean isCancelled() {
        // Cancellation follows the compiler: once it is terminated, every transfer sees itself as
        // cancelled.
        return this.compiler.isTerminated();
    }

    @Override
    public void begin(int pos, long count) {
    }

    @Override
    public void transferred(long count) {
        FileSystemCompiler.invokeNotifyProgress(this.compiler, count);
    }

    @Override
    public void end(int pos) {
    }
}
