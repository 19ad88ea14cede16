package app.util;

import arc.CallTrace;

/**
 * The execution details of a pooled thread: a call trace.
 */
public class ExecutionInfo extends CallTrace {
}
