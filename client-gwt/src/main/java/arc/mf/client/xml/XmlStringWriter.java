package arc.mf.client.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds XML text element by element, e.g. add("host", "a") then push("proxy"), add("port", 80),
 * pop() gives "<host>a</host><proxy><port>80</port></proxy>".
 */
public class XmlStringWriter {

    private StringBuilder _sb = new StringBuilder();
    private List<String> _open = new ArrayList<String>();

    public void add(String name, String value) {
        add(name, null, value);
    }

    public void add(String name, int value) {
        add(name, null, String.valueOf(value));
    }

    public void add(String name, boolean value) {
        add(name, null, String.valueOf(value));
    }

    /**
     * @param attrs
     *            Attribute names and values in pairs, or null; a null value leaves its attribute out.
     */
    public void add(String name, String[] attrs, String value) {
        startTag(name, attrs);
        // A null value still writes both tags, giving an empty element "<name></name>".
        if (value != null) {
            _sb.append(escape(value));
        }
        _sb.append("</").append(name).append('>');
    }

    /**
     * Opens an element; what is added up to the matching pop() goes inside it.
     */
    public void push(String name) {
        push(name, null);
    }

    /**
     * @param attrs
     *            Attribute names and values in pairs, or null; a null value leaves its attribute out.
     */
    public void push(String name, String[] attrs) {
        startTag(name, attrs);
        _open.add(name);
    }

    public void pop() {
        // Closes the most recently pushed element. Every pop() needs a matching push(): with
        // nothing open, remove(-1) throws IndexOutOfBoundsException.
        _sb.append("</").append(_open.remove(_open.size() - 1)).append('>');
    }

    /**
     * Adds text inside the open element.
     * 
     * @param encode
     *            False when the value is XML already and goes in as it is.
     */
    public void setValue(String value, boolean encode) {
        _sb.append(encode ? escape(value) : value);
    }

    /**
     * The XML written so far, with any open elements closed.
     */
    public String document() {
        while (!_open.isEmpty()) {
            pop();
        }
        return _sb.toString();
    }

    private void startTag(String name, String[] attrs) {
        _sb.append('<').append(name);
        if (attrs != null) {
            // Stops at the last full pair, so a trailing name without a value is ignored: {"a",
            // "1", "b"} writes only a="1".
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    _sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
                }
            }
        }
        _sb.append('>');
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added after it are not escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
