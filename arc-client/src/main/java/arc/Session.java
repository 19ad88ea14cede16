package arc;

/**
 * Marks a session that listeners are told of.
 */
public interface Session {
}
