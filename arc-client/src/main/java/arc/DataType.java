package arc;

import java.text.ParseException;

/**
 * A data type of the server: parses, validates and formats the text form of its values.
 */
public abstract class DataType {

    public DataType() {
    }

    /**
     * Two data types are equal when they are of the same class; subclasses add their own settings.
     */
    public boolean isEqualTo(DataType u) {
        // Two instances of one class count as equal here even when their settings differ, until a
        // subclass compares those settings.
        if (u == this) {
            return true;
        }
        if (u == null) {
            return false;
        }
        // An exact class match, so an instance of a subclass never equals an instance of its
        // parent type.
        return u.getClass() == getClass();
    }

    /**
     * Checks if a string value is a valid instance of this type.
     */
    public abstract boolean isValid(String value);

    /**
     * Parses the value into this type's value class.
     */
    public abstract Object parse(Object value) throws ParseException;

    /**
     * Parses the value with the given format; types without formats ignore it and parse as usual.
     */
    public Object parseWithFormat(Object value, String format) throws ParseException {
        return parse(value);
    }

    /**
     * Normalizes the text of a value by parsing and formatting it again.
     */
    public String formatString(String s) throws ParseException {
        if (s == null) {
            return null;
        }
        // Text that parses but is written differently comes back in formatValue's form.
        return formatValue(parse(s));
    }

    public abstract String getHelp();

    public abstract int getTypeId();

    public abstract String getTypeName();

    public abstract String formatValue(Object value);

    public abstract Class getValueClass();
}
