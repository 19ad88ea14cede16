package app.util.text;

import app.util.CharBuilder;

/**
 * A growable text buffer.
 */
public class TextBuffer extends CharBuilder {

	/**
	 * The capacity is passed unchanged to CharBuilder's constructor.
	 */
	public TextBuffer(int capacity) {
		super(capacity);
	}
}
