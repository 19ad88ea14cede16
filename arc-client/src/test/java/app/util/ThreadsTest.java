/*
 * Checks the thread pool, its run listener, how task failures are reported, thread dumps and
 * descriptions, a jar entry URL handler and an empty ExecutionInfo. A pooled thread takes the
 * task's name, or "Unnamed", while running, and awaitIdle waits for it to be named "Pooled" again
 * before tests check that the same thread serves the next task. PooledThread.listener and the
 * default uncaught exception handler are global, so the tests that change them restore them in
 * finally blocks.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import arc.JarEntryUrlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class ThreadsTest {

    /**
     * Polls every 10 ms, up to 500 times or about 5 seconds, and the final assert fails if the
     * name never changes back.
     */
    private static void awaitIdle(Thread t) throws InterruptedException {
        for (int i = 0; i < 500 && !t.getName().equals("Pooled"); i++) {
            Thread.sleep(10);
        }
        assertEquals("Pooled", t.getName());
    }

    @Test
    public void poolRunsTasksOnNamedThreadsAndReusesThem() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        PooledThread t = ThreadPool.execute(() -> seen.add(Thread.currentThread().getName()), "worker-A");
        awaitIdle(t);
        // The first thread is idle, so the pool hands it back. With no name given, the task runs
        // as "Unnamed".
        PooledThread again = ThreadPool.execute(() -> {
            PooledThread.current().put("k", "v");
            seen.add(Thread.currentThread().getName());
        });
        assertSame(t, again);
        awaitIdle(again);
        assertEquals(Arrays.asList("worker-A", "Unnamed"), seen);
        // The test thread is not a pooled thread, so current() gives null here.
        assertEquals(null, PooledThread.current());
    }

    @Test
    public void runListenerSeesEachTaskWithItsContext() throws Exception {
        final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());
        final Runnable task = () -> calls.add("run");
        // listener is static, so the finally block clears it to keep it out of the other tests.
        PooledThread.listener = new RunListener() {
            public Object before(Runnable r) {
                calls.add("before");
                return "ctx";
            }

            public void after(Runnable r, Object ctx) {
                calls.add(ctx);
                calls.add(r == task);
            }
        };
        try {
            awaitIdle(ThreadPool.execute(task, "listened"));
        } finally {
            PooledThread.listener = null;
        }
        // before runs first, then the task, and then after receives the context returned by before
        // together with the same Runnable.
        assertEquals(Arrays.asList("before", "run", "ctx", true), calls);
    }

    @Test
    public void aTaskThatThrowsIsReportedAndItsThreadGoesOn() throws Exception {
        final List<Throwable> reported = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The task's exception goes to the default handler, which is captured here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported.add(e));
        try {
            PooledThread t = ThreadPool.execute(() -> {
                throw new IllegalStateException("task failed");
            }, "thrower");
            awaitIdle(t);
            assertEquals("task failed", reported.get(0).getMessage());
            // The thread that reported the failure stays in the pool and takes the next task.
            assertSame(t, ThreadPool.execute(() -> { }));
            awaitIdle(t);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void dumpShowsMatchingThreadsWithStacksAndCounts() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        PooledThread t = ThreadPool.execute(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }, "blocker-x");
        try {
            // Waits until the task has left RUNNABLE and is blocked in await, so its stack shows
            // the latch frame.
            while (t.getState() == Thread.State.RUNNABLE) {
                Thread.sleep(5);
            }
            // The name keyword selects only the blocker, so the dump has the header, its
            // description, a context section, its stack and exactly one thread section.
            String dump = ThreadDump.buildDump("hello", null, false, true, true, true, true, null,
                    Arrays.asList("blocker-x"), null, null);
            assertTrue(dump, dump.contains("\nhello\n"));
            assertTrue(dump, dump.contains(ThreadFormatter.describe(t) + "\n"));
            assertTrue(dump, dump.contains("---- Execution Context ----"));
            assertTrue(dump, dump.contains("java.util.concurrent.CountDownLatch.await("));
            assertEquals(1, dump.split("---------- Thread --------").length - 1);
            // A keyword matches whatever its case.
            assertTrue(ThreadDump.buildDump(null, null, false, true, true, true, true, null,
                    Arrays.asList("Blocker-X"), null, null).contains(ThreadFormatter.describe(t) + "\n"));
            // The id list selects the blocker, and the last list names a frame its stack holds.
            // With that list the dump shows no thread section at all.
            String none = ThreadDump.buildDump(null, null, true, true, true, true, true,
                    Arrays.asList(t.getId()), null, null, Arrays.asList("java.util.concurrent.CountDownLatch.await"));
            assertFalse(none, none.contains("---------- Thread --------"));
        } finally {
            // Counting down in finally lets the task end even when an assert fails, so the thread
            // goes back to the pool.
            release.countDown();
        }
        awaitIdle(t);
    }

    @Test
    public void threadDescriptionsCloseTheirQuotes() throws Exception {
        Thread t = new Thread(() -> { }, "gone");
        t.start();
        t.join();
        // For this finished thread the description stops at the priority. For the live test thread
        // it ends with the quoted group name.
        assertEquals("Thread[id=" + t.getId() + ", name=\"gone\", priority=5]", ThreadFormatter.describe(t));
        Thread me = Thread.currentThread();
        assertTrue(ThreadFormatter.describe(me).endsWith("group=\"" + me.getThreadGroup().getName() + "\"]"));
        assertEquals("Unknown - thread (null thread supplied)", ThreadFormatter.describe(null));
    }

    @Test
    public void jarEntryUrlServesTheEntry() throws Exception {
        File jar = File.createTempFile("entry", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a/b.txt"));
            out.write("content".getBytes("UTF-8"));
        }
        try (JarFile jf = new JarFile(jar)) {
            // The path "/any" plays no part: the handler serves the entry it was given, and the
            // length of 7 matches "content".
            URL url = new URL("jarentry", null, -1, "/any", new JarEntryUrlHandler(jf, jf.getEntry("a/b.txt")));
            URLConnection c = url.openConnection();
            assertEquals(7, c.getContentLength());
            try (InputStream in = c.getInputStream()) {
                assertEquals("content", new String(in.readAllBytes(), "UTF-8"));
            }
        }
    }

    @Test
    public void executionInfoWithoutFramesPrintsNothing() {
        assertEquals("", new ExecutionInfo().toString());
    }
}
