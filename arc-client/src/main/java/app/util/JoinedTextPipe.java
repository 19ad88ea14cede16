/*
 * Joins the tokens from the first converter into one string chunk, with a single space between
 * tokens. When chunked and direct are both set, it takes the first converter's joined chunk and
 * builds it unless it is already a string. Otherwise it reads a token stream, wrapping it when not
 * direct. nullWhenEmpty chooses whether no tokens give null or an empty string.
 */
package app.util;

import app.util.text.*;
import app.util.text.Converter;

public class JoinedTextPipe extends BinaryTransform {

  boolean nullWhenEmpty;

  public JoinedTextPipe(Converter first, Converter second,
      boolean nullWhenEmpty) {
    super(first, second);
    this.nullWhenEmpty = nullWhenEmpty;
  }

  protected int getStyleFlags() {
    return nullWhenEmpty
        ? 24576
        : 16384;
  }

  /**
   * Both converters are inverted and the empty-input setting is kept.
   */
  public Converter invert() {
    return new JoinedTextPipe(first.invert(), second.invert(), nullWhenEmpty);
  }

  public TextChunk joinTokens(ParseContext context) {
    if (chunked && this.direct) {
      TextChunk text = first.joinTokens(context);
      if (text == null) {
        return nullWhenEmpty ? null : StringChunk.EMPTY;
      }

      if (text instanceof StringChunk) {
        return text; // Already a string. Don't join the string.
      }

      return ((ChunkBuilder) text).build(ChunkModes.DEFAULT, true, context)
          .toChunk();

    } else {
      TokenStream tokens = first.tokenize(context);

      if (!this.direct) {
        tokens = TokenStreams.wrap(tokens);
      }

      TextBuffer buffer = new TextBuffer(1024);
      // True until a token is appended, which also tells an empty stream apart from tokens that
      // join to "".
      boolean firstToken = true;
      String separator = " ";
      for (;;) {
        TextChunk text = tokens.next();
        if (text == null) {
          if (firstToken && nullWhenEmpty) {
            return null;
          } else {
            return StringChunk.of(buffer.toString());
          }
        }

        // Tokens "a" and "b" give "a b", and no tokens give null or "".
        if (!firstToken) {
          buffer.append(separator);
        }

        firstToken = false;

        buffer.append(text.text());
      }
    }
  }

}
