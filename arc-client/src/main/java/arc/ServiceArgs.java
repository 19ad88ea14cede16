package arc;

/**
 * Builds the argument XML of a service call: a flat list of elements, each with optional
 * attributes.
 */
public class ServiceArgs {

    private final StringBuilder args = new StringBuilder();

    public void add(String name, String value) {
        add(name, null, value);
    }

    public void add(String name, long value) {
        add(name, null, String.valueOf(value));
    }

    /**
     * @param attributes Attribute names and values, alternating.
     */
    public void add(String name, String[] attributes, String value) {
        XmlElement e = new XmlElement(name);
        if (attributes != null) {
            // Names and values are read in pairs. A trailing name without a value is skipped, so
            // {"a","1","b"} sets only a="1".
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                e.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        e.setValue(value);
        addElement(e);
    }

    public void addBoolean(String name, boolean value) {
        add(name, null, String.valueOf(value));
    }

    /**
     * Adds an element with its attributes and children; null adds nothing.
     */
    public void addElement(XmlElement element) {
        if (element != null) {
            // Elements are appended with no root, so the arguments form a run of sibling elements
            // placed inside the service element.
            args.append(element.toXml(false));
        }
    }

    public String getArgs() {
        return args.toString();
    }

    public String build() {
        // Returns the same string as getArgs.
        return getArgs();
    }
}
