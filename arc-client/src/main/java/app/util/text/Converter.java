package app.util.text;

/**
 * A stage of a text pipeline: splits text into tokens, or joins them into one chunk.
 */
public interface Converter {

	/**
	 * The converter that undoes this one.
	 */
	Converter invert();

	/**
	 * The tokens joined into one chunk, or null when there are none.
	 */
	TextChunk joinTokens(ParseContext context);

	TokenStream tokenize(ParseContext context);
}
