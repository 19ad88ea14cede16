/*
 * Holds one string as a text chunk; of maps empty text to the shared EMPTY.
 */
package app.util.text;

/**
 * A chunk holding one string.
 */
public final class StringChunk implements TextChunk {

	public static final StringChunk EMPTY = new StringChunk("");

	private final String text;

	private StringChunk(String text) {
		this.text = text;
	}

	public static StringChunk of(String text) {
		// Null text throws NullPointerException here.
		return text.length() == 0 ? EMPTY : new StringChunk(text);
	}

	public String text() {
		return text;
	}
}
