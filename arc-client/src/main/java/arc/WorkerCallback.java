package arc;

import arc.file.matching.FileSystemCompiler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker threads of a compiler's pool: daemon threads, so a compiler that is never
 * finished does not keep the process alive.
 */
public class WorkerCallback implements ThreadFactory {

    private final FileSystemCompiler compiler;
    /**
     * Atomic, so threads made at the same time still get distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    public WorkerCallback(FileSystemCompiler compiler) {
        this.compiler = compiler;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Names look like "compiler-1b6d3586-3": the compiler's identity hash in hex, then a count
        // from 1, so the threads of different compilers can be told apart.
        Thread t = new Thread(r, "compiler-" + Integer.toHexString(System.identityHashCode(this.compiler)) + "-" + this.count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
