package app.util.text;

/**
 * A piece of text produced by a converter.
 */
public interface TextChunk {

	/**
	 * Empty text marks a token that TokenStreams.wrap skips.
	 */
	String text();
}
