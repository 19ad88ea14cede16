package app.util.text;

/**
 * A stream of tokens.
 */
public interface TokenStream {

	/**
	 * The next token, or null at the end.
	 */
	TextChunk next();
}
