package app.util.text;

/**
 * The text a pipeline works on.
 */
public class ParseContext {

	private final String text;

	/**
	 * The text is kept as given and never changes after construction.
	 */
	public ParseContext(String text) {
		this.text = text;
	}

	public String text() {
		return text;
	}
}
