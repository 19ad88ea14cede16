package app.util;

/**
 * The context a thread executes in, as held by ContextHolder.
 */
public interface ExecutionContext {
}
