package arc;

/**
 * Type of the ServerSettings value of this kind.
 */
public interface TraceListener {
}
