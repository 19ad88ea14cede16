package arc;

/**
 * A named controlled vocabulary on the server.
 */
public interface Dictionary {

    String getName();

    /**
     * EnumerationType asks for a fresh lookup on every validation and formatting call.
     */
    TermLookup lookup();
}
