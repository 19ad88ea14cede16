package app.util.text;

/**
 * How a chunk builder joins its parts.
 */
public interface ChunkMode {

	/**
	 * The text put between two parts.
	 */
	String separator();
}
