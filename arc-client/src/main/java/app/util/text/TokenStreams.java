package app.util.text;

/**
 * Token stream helpers.
 */
public class TokenStreams {

	/**
	 * The stream without its empty tokens.
	 */
	public static TokenStream wrap(final TokenStream tokens) {
		return new TokenStream() {
			public TextChunk next() {
				TextChunk t = tokens.next();
				// Skips any run of empty tokens; null ends the stream, so it is passed through.
				while (t != null && t.text().length() == 0) {
					t = tokens.next();
				}
				return t;
			}
		};
	}

	/**
	 * A stream of the one chunk, or an empty stream when it is null.
	 */
	public static TokenStream of(final TextChunk chunk) {
		return new TokenStream() {
			// A null chunk starts the stream already done.
			private boolean done = chunk == null;

			public TextChunk next() {
				if (done) {
					return null;
				}
				done = true;
				return chunk;
			}
		};
	}
}
