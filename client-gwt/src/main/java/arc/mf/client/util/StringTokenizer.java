package arc.mf.client.util;

/**
 * Splits a string into the tokens between delimiter characters; empty tokens are skipped. Stands
 * in for java.util.StringTokenizer, which GWT does not emulate.
 */
public class StringTokenizer {

    private String _s;
    private String _delims;
    private int _pos;

    public StringTokenizer(String s, String delims) {
        _s = s;
        _delims = delims;
        _pos = 0;
    }

    /**
     * Delimiters are skipped first, so a string of only delimiters has no tokens: ",,a," with ","
     * yields just "a".
     */
    public boolean hasMoreTokens() {
        skipDelimiters();
        return _pos < _s.length();
    }

    public String nextToken() {
        skipDelimiters();
        if (_pos >= _s.length()) {
            throw new java.util.NoSuchElementException();
        }
        int start = _pos;
        // This stops at the next delimiter or at the end. The delimiter is passed over on the next
        // call.
        while (_pos < _s.length() && _delims.indexOf(_s.charAt(_pos)) == -1) {
            _pos++;
        }
        return _s.substring(start, _pos);
    }

    private void skipDelimiters() {
        while (_pos < _s.length() && _delims.indexOf(_s.charAt(_pos)) != -1) {
            _pos++;
        }
    }
}
