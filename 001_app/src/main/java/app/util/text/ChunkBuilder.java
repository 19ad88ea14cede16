package app.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A chunk made of parts, not yet joined into one string.
 */
public class ChunkBuilder implements TextChunk {

	private final List<TextChunk> parts;

	private final String separator;

	public ChunkBuilder(List<TextChunk> parts) {
		this(parts, "");
	}

	private ChunkBuilder(List<TextChunk> parts, String separator) {
		this.parts = parts;
		this.separator = separator;
	}

	/**
	 * A builder of the parts joined in the mode; with skipEmpty, empty parts are left out.
	 */
	public ChunkBuilder build(ChunkMode mode, boolean skipEmpty, ParseContext context) {
		List<TextChunk> kept = new ArrayList<TextChunk>();
		for (TextChunk part : parts) {
			if (!skipEmpty || part.text().length() > 0) {
				kept.add(part);
			}
		}
		return new ChunkBuilder(kept, mode.separator());
	}

	/**
	 * The joined text as one string chunk.
	 */
	public TextChunk toChunk() {
		return StringChunk.of(text());
	}

	public String text() {
		TextBuffer buffer = new TextBuffer(256);
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				buffer.append(separator);
			}
			buffer.append(parts.get(i).text());
		}
		return buffer.toString();
	}
}
