/*
 * Wraps one allowed value; isEqualTo treats two options as equal when their values are equal or
 * both null.
 */
package arc;

/**
 * One of the values an enumeration type allows.
 */
public class Option {

    private final String value;

    public Option(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isEqualTo(Option other) {
        return other != null && ObjectUtil.equal(value, other.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
