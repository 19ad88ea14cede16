package app.util.text;

/**
 * The chunk modes.
 */
public enum ChunkModes implements ChunkMode {

	/** Parts separated by single spaces. */
	DEFAULT(" ");

	private final String separator;

	ChunkModes(String separator) {
		this.separator = separator;
	}

	public String separator() {
		return separator;
	}
}
