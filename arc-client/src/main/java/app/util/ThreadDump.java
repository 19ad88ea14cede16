package app.util;

import arc.utils.DateTime;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that handles creation of thread dumps.
 */
public class ThreadDump {

	/**
	 * Prints a thread dump.
	 */
	public static void printDump() {
		System.out.println(dump());
	}

	/**
	 * Returns a string containing details of all the threads running within the
	 * system together with their stack traces.
	 */
	public static String dump() {
		return buildDump(null, null, true, true, true, true, true, null, null, null, null);
	}

	/**
	 * Append details of the supplied thread to the specified string buffer
	 * 
	 * @param t
	 *            Thread to append.
	 * @param sb
	 *            StringBuffer to append to.
	 */
	public static void appendThread(Thread t, StringBuffer sb) {
		// Non-pooled threads add nothing beyond the caller's header and stack.
		if (t instanceof PooledThread) {
			sb.append("---- Execution Context ----\n");
			((PooledThread) t).appendDetails(sb);
			sb.append("\n");
			sb.append("--------------------------\n");
		}
	}

	/**
	 * Build a thread dump.
	 * 
	 * @param comment
	 *            Comment to add to the dump.
	 * @param labels
	 *            Labels to apply.
	 * @param includeCurrent
	 *            Set to true to include dump of current thread.
	 * @param includeRunning
	 *            Set to true if running threads should be included.
	 * @param includeSleeping
	 *            Set to true if sleeping threads should be included.
	 * @param includeWaiting
	 *            Set to true if waiting threads should be included.
	 * @param includeSocketRead
	 *            Set to true if threads waiting on socket read should be
	 *            included.
	 * @param threadIds
	 *            Explicit thread ids to include (other threads are skipped).
	 * @param keywords
	 *            Any keywords to match from thread name, stack trace, details
	 *            etc. All must match before the thread will be included.
	 * @param includeMethods
	 *            Method names to include (in class.method format).
	 * @param excludeMethods
	 *            Method names to exclude (in class.method format).
	 * @return String containing dump output.
	 */
	public static String buildDump(String comment, Collection labels, boolean includeCurrent, boolean includeRunning,
			boolean includeSleeping, boolean includeWaiting, boolean includeSocketRead, List threadIds,
			Collection keywords, Collection includeMethods, Collection excludeMethods) {

		// allow sufficient capacity to avoid copying later on.
		StringBuffer sb = new StringBuffer(4096);

		int running = 0;
		int waiting = 0;
		int sleeping = 0;
		int socketRead = 0;

		sb.append("======== Thread Stack Trace Dump ============\n");
		sb.append("\n");
		sb.append(DateTime.format());
		sb.append("\n");
		// Print an optional comment.
		if (comment != null) {
			sb.append("\n");
			sb.append(comment);
			sb.append("\n\n");
		}

		// Print each thread and stack trace.
		Map traces = Thread.getAllStackTraces();
		Set entries = traces.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Thread thread = (Thread) entry.getKey();
			StackTraceElement[] stackTrace = (StackTraceElement[]) entry.getValue();

			// Keyword, id and current-thread filters run before the counters, so filtered threads
			// are not counted.
			if (shouldDump(thread, stackTrace, includeCurrent, threadIds, keywords)) {

				boolean isRunning = true;
				boolean isWaiting = false;
				boolean isSleeping = false;
				boolean isSocketRead = false;
				boolean dump = true;

				if (stackTrace.length > 0) {
					String top = stackTrace[0].getMethodName();
					// The state is guessed from the top stack frame only; a socket read still
					// counts as running as well.
					if (top.equals("wait")) {
						isRunning = false;
						isWaiting = true;
						waiting++;
					} else if (top.equals("sleep")) {
						isRunning = false;
						isSleeping = true;
						sleeping++;
					} else if (top.equalsIgnoreCase("socketRead0")) {
						isSocketRead = true;
						socketRead++;
					}
					if (includeMethods != null) {
						if (!containsMethod(stackTrace, includeMethods)) {
							dump = false;
						}
					}
					if (excludeMethods != null) {
						if (containsMethod(stackTrace, excludeMethods)) {
							dump = false;
						}
					}
				} else if (CollectionTests.notEmpty(includeMethods)) {
					dump = false;
				}
				// Running threads are counted whether or not they end up printed.
				if (isRunning) {
					running++;
					if (!includeRunning) {
						dump = false;
					}
				}
				if (isSleeping) {
					if (!includeSleeping) {
						dump = false;
					}
				}
				if (isWaiting) {
					if (!includeWaiting) {
						dump = false;
					}
				}
				if (isSocketRead) {
					if (!includeSocketRead) {
						dump = false;
					}
				}
				if (dump) {
					sb.append("---------- Thread --------\n");
					sb.append(ThreadFormatter.describe(thread));
					sb.append("\n");
					String label = labelFor(thread, labels);
					if (label != null) {
						sb.append(label);
						sb.append("\n");
					}
					sb.append("\n");
					appendThread(thread, sb);
					StackPrinter.print(sb, stackTrace);
					sb.append("\n");
				}
			}
		}

		sb.append("\n\n");
		sb.append("==============================================");
		sb.append("\nSummary:\n\n");
		sb.append("  Running:       " + running + "\n");
		sb.append("  Waiting:       " + waiting + "\n");
		sb.append("  Sleeping:      " + sleeping + "\n");
		sb.append("  Socket (read): " + socketRead + "\n\n");
		sb.append("==============================================");

		return sb.toString();
	}

	/**
	 * Test if specified method is contained in the elements of a stack trace.
	 * 
	 * @param stackTrace
	 *            Stack trace to test.
	 * @param methods
	 *            Methods to search for.
	 */
	private static boolean containsMethod(StackTraceElement[] stackTrace, Collection methods) {

		for (StackTraceElement elem : stackTrace) {
			String actual = elem.getClassName() + "." + elem.getMethodName();
			if (methods.contains(actual)) {
				return true;
			}
		}

		return false;
	}

	private static boolean matchKeywords(String value, Collection keywords, Set matched) {

		if (CollectionTests.isEmpty(keywords)) {
			return false;
		}
		// Value and keyword are compared lowercased, so case does not matter.
		value = value.toLowerCase();
		Iterator it = keywords.iterator();
		while (it.hasNext()) {
			String keyword = (String) it.next();
			if (value.contains(keyword.toLowerCase())) {
				matched.add(keyword);
			}
		}
		// matched accumulates across calls, so keywords found in different places together satisfy
		// the rule.
		if (matched.containsAll(keywords)) {
			return true;
		}
		return false;
	}

	/**
	 * Test if the supplied thread should be dumped.
	 * 
	 * @param thread
	 *            Thread to test.
	 * @param stack
	 *            Stack trace for the thread.
	 * @param includeCurrent
	 *            Set to true to include the current thread - which by default
	 *            will not be included.
	 * @param threadIds
	 *            Optional list of thread ids to include.
	 */
	private static boolean shouldDump(Thread thread, StackTraceElement[] stack, boolean includeCurrent, List threadIds,
			Collection keywords) {

		if (!includeCurrent) {
			// Ids are compared because getAllStackTraces is keyed by thread.
			if (thread.getId() == Thread.currentThread().getId()) {
				return false;
			}
		}
		if (threadIds != null) {
			// threadIds must hold Long values, since the id is boxed as a long before the lookup.
			if (!threadIds.contains(thread.getId())) {
				return false;
			}
		}

		if (CollectionTests.notEmpty(keywords)) {

			// we'll record the keywords we've found as we go - only when all
			// have been found will we allow the thread to be included.
			Set matched = new HashSet();

			// check the thread name - return as soon as possible if matched
			if (matchKeywords(thread.getName(), keywords, matched)) {
				return true;
			}

			// check each element of the stack trace - again, return as soon as
			// possible.
			for (StackTraceElement elem : stack) {
				String className = elem.getClassName();
				String methodName = elem.getMethodName();
				String fileName = elem.getFileName();
				if (className != null) {
					if (matchKeywords(className, keywords, matched)) {
						return true;
					}
				}
				if (methodName != null) {
					if (matchKeywords(methodName, keywords, matched)) {
						return true;
					}
				}
				if (fileName != null) {
					if (matchKeywords(fileName, keywords, matched)) {
						return true;
					}
				}

			}
			// if this is a pooled thread - check execution details
			if (thread instanceof PooledThread) {
				StringBuffer sb = new StringBuffer();
				((PooledThread) thread).appendDetails(sb);
				if (matchKeywords(sb.toString(), keywords, matched)) {
					return true;
				}
			}
			// included only if all keywords have been matched.
			if (matched.containsAll(keywords)) {
				return true;
			}
			return false;

		} else {

			// With no keywords every thread passes this test.
			return true;
		}
	}

	private static String labelFor(Thread thread, Collection labels) {
		if (labels == null) {
			return null;
		}
		Iterator it = labels.iterator();
		while (it.hasNext()) {
			ThreadLabel label = (ThreadLabel) it.next();
			// A label with a null thread throws here.
			if (label.getThread().equals(thread)) {
				return label.getLabel();
			}
		}
		return null;
	}

}
