package app.util.text;

/**
 * A converter built from two converters.
 */
public abstract class BinaryTransform implements Converter {

	protected final Converter first;

	protected final Converter second;

	/**
	 * True when the first converter is itself a transform, which hands back its tokens already
	 * joined as one chunk.
	 */
	protected boolean chunked;

	/**
	 * True when the tokens of the first converter are taken as they come; otherwise they are read
	 * through TokenStreams.wrap.
	 */
	protected boolean direct;

	protected BinaryTransform(Converter first, Converter second) {
		this.first = first;
		this.second = second;
		this.chunked = first instanceof BinaryTransform;
		// direct always starts equal to chunked, so only a transform's tokens are taken without
		// dropping empties.
		this.direct = chunked;
	}

	/**
	 * The joined text as a single token.
	 */
	public TokenStream tokenize(ParseContext context) {
		// A null join gives an empty stream.
		return TokenStreams.of(joinTokens(context));
	}
}
