package arc;

/**
 * A value with a name, written "name=value", for example "limit=2.5".
 */
public class SymbolicValue {

    private final String name;
    private final Object value;

    public SymbolicValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Whether the text has the form "name=value" with a non-empty name.
     */
    public static boolean isSymbolic(String text) {
        // The first '=' must come after position 0 and the text before it must not be blank, so
        // "=5" and " =5" are rejected.
        return text != null && text.indexOf('=') > 0 && text.substring(0, text.indexOf('=')).trim().length() > 0;
    }

    /**
     * The symbolic value of the text, its value part parsed by the parser.
     */
    public static SymbolicValue evaluate(String text, Parser parser) throws Exception {
        // Does no check of its own: a text without '=' gives idx -1 and substring throws, so call
        // isSymbolic first.
        int idx = text.indexOf('=');
        // Splits at the first '=', so "a=b=c" gives the name "a" and the value text "b=c".
        return new SymbolicValue(text.substring(0, idx).trim(), parser.parse(text.substring(idx + 1).trim()));
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
