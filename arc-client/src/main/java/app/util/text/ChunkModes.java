package app.util.text;

/**
 * The chunk modes.
 */
public enum ChunkModes implements ChunkMode {

	/** Parts separated by single spaces. */
	DEFAULT
}
