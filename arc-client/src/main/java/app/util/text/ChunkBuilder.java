package app.util.text;

/**
 * A chunk made of parts, not yet joined into one string; a converter that hands back such chunks
 * says how they join.
 */
public abstract class ChunkBuilder implements TextChunk {

	/**
	 * The parts joined in the mode; with skipEmpty, empty parts are left out.
	 */
	public abstract ChunkBuilder build(ChunkMode mode, boolean skipEmpty, ParseContext context);

	/**
	 * The joined text as one string chunk.
	 */
	public TextChunk toChunk() {
		// StringChunk.of maps empty joined text to the shared EMPTY chunk instead of a new one.
		return StringChunk.of(text());
	}
}
