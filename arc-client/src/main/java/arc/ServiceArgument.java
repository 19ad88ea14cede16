package arc;

/**
 * An argument of a template service definition, named after the value that fills it
 * ("namespace", "name", "extension", "variable:X", ...).
 */
public class ServiceArgument {

    private final String name;

    public ServiceArgument(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Puts a value into the arguments: an element value is added as a copy (under its own name
     * when no element name is given); any other value becomes the text of the named element,
     * which is added when the arguments do not have it yet. A null value leaves the arguments as
     * they are.
     */
    public void apply(XmlElement args, String element, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof XmlElement) {
            // The copy keeps the caller's element from being attached to args.
            XmlElement e = ((XmlElement) value).copy();
            // Example: value <x/> with element "meta" is added as <meta><x/></meta>. With element
            // "x" it is added as is.
            if (element != null && !element.equals(e.getName())) {
                XmlElement wrapper = new XmlElement(element);
                wrapper.addChild(e);
                e = wrapper;
            }
            args.addChild(e);
            return;
        }
        // An existing child is reused, so applying twice overwrites the text instead of adding a
        // second element.
        XmlElement e = args.getChild(element);
        if (e == null) {
            e = new XmlElement(element);
            args.addChild(e);
        }
        e.setValue(value.toString());
    }
}
