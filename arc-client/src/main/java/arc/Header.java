package arc;

/**
 * One HTTP header line: its name and value.
 */
public class Header {

    private final String name;
    private final String value;

    /**
     * The name and value are kept as given; neither is checked.
     */
    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }
}
