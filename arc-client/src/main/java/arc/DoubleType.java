package arc;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Instances of this class represent a data type for IEEE 754 double
 * precision floating point numbers. The type may be constrained by a
 * dictionary and/or bounded.
 * <p>
 */
@SuppressWarnings({ "unchecked","rawtypes" })
public class DoubleType extends DataType {

	/** A type representing an unbounded double. */
	public static final DoubleType UNBOUNDED = new DoubleType();

	/** A type representing a non-negative double. */
	public static final DoubleType NON_NEGATIVE = new DoubleType(0, Double.POSITIVE_INFINITY);

    /** A minimum-bound - assumed to be inclusive if set. */
    private double minValue;

    /** A maximum-bound - assumed to be inclusive if set. */
    private double maxValue;

    /** A dictionary for the composition of symbolic values (may be null). */
    private SymbolDictionary dictionary;

    /** The format with which to make doubles human readable. */
    private static DecimalFormat FORMAT = new DecimalFormat("0.##################################################################", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * A default unbounded and dictionary-less constructor.
     */
    public DoubleType() {

        // With no bounds set, every finite value and both infinities pass the range check.
        dictionary = null;
        minValue = Double.NEGATIVE_INFINITY;
        maxValue = Double.POSITIVE_INFINITY;
    }

    /**
     * Constructs an double with the specified bounds.
     */
    public DoubleType(double minValue, double maxValue) {

        dictionary = null;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Checks whether the specified data type is equal to this one.
     *
     * @return true if the data types are equal
     */
    @Override
    public boolean isEqualTo(DataType u) {

        // superclass takes care of the various possibilities for equality
        if (!super.isEqualTo(u)) {
            return false;
        }

        DoubleType type = (DoubleType) u;

        // Compares with !=, so a bound of NaN never equals itself and makes the two types unequal.
        if (minValue != type.minValue) {
            return false;
        }
        if (maxValue != type.maxValue) {
            return false;
        }
        if (!SymbolDictionary.same(dictionary, type.dictionary)) {
            return false;
        }

        return true;
    }

	/**
	* @see DataType#getTypeId
	*/
	@Override
	public int getTypeId() {
		return 8;
	}

	/**
	* @see DataType#getTypeName
	*/
	@Override
	public String getTypeName() {
		return typeKeyword();
	}

	/**
	* Returns the keyword for this type.
	*/
	public static String typeKeyword() {
		return "double";
	}

    /**
     * Checks if a string value is a valid instantiation of the an entity
     * of this type.
     *
     * @return true if the string is a valid form, otherwise false
     */
    @Override
    public boolean isValid(String value) {
        if (value == null) {
            return false;
        }
        // Dictionary terms are accepted before numeric parsing, so a term that looks like a number
        // bypasses the bounds.
        if ((dictionary != null) && (dictionary.contains(value))) {
            return true;
        }
        double doubleValue = 0.0;
        try {
            doubleValue = parseDouble(value);
        } catch (Throwable t) {
            return false;
        }
        // Bounds are inclusive; NaN is in no range, so it fails the check.
        if (!(doubleValue >= minValue) || !(doubleValue <= maxValue)) {
            return false;
        }
        return true;
    }

    /**
     * Parses the specified value into a double, or a symbolic value.
     */
    @Override
    public Object parse(Object value) {
    	try {
	        if (value instanceof Double) { // Already parsed
	            return value;
	        }
	        // Lookup the string as a key into the symbol table
	        if (dictionary != null) {
	            // A dictionary hit takes priority over both symbolic evaluation and numeric
	            // parsing.
	            Object number = dictionary.lookupValue(value.toString());
	            if (number != null) {
	                return number;
	            }
	        }
	        // Must be legal double, then
	        String text = value.toString();
	        // Symbolic expressions are evaluated by a DoubleParser tied to this type.
	        if (SymbolicValue.isSymbolic(text)) {
	            return SymbolicValue.evaluate(text, new DoubleParser(this));
	        } else {
	            // Unpack the value
		        try {
	            // Bounds are not checked here; only isValid enforces them.
	            return new Double(parseDouble(text));
				} catch (Throwable t) {
					if (dictionary != null) {
						List names = dictionary.getTerms();
						// The error lists the dictionary terms so the caller can see which
						// symbolic values are accepted.
						throw new Exception("Cannot convert \""
								+ value
								+ "\" to double precision floating point number, or any of the following symbolic values: "
								+ StringUtil.join(names));
					} else {
						throw t;
					}
				}
	        }
        } catch (Throwable t) {
        	// Rethrows the original throwable unchecked, so checked exceptions escape without
        	// being wrapped or declared.
        	throw rethrow(t);
        }
    }

    /**
     * Provides a description of this data type, suitable for use in help
     * messages etc.
     *
     * @return the type description
     */
    @Override
    public String getHelp() {

        return "A double-precision 64-bit IEEE 754 floating point number in the range ["
               + String.valueOf(minValue) + "," + String.valueOf(maxValue)
               + "]";
    }

	@Override
	public String formatValue(Object value) {
		// Shortcut if a string - no parsing is required
		if (value instanceof String) {
			return (String) value;
		}
		// Lookup the value in the dictionary, if present
		if (value instanceof SymbolicValue) {
			if (dictionary == null) {
				return value.toString();
			}
			// If the dictionary has no name for the symbol, it is shown as without a dictionary.
			String symbolicName = dictionary.formatSymbol((SymbolicValue)value);
			if (symbolicName != null) {
				return symbolicName;
			}
			return value.toString();
		}
		// Use ad-hoc formatting:
		Double d = (Double) value;
		return formatDouble(d.doubleValue());
	}

	/**
	* Formats a real number in fixed format, handling infinities.
	 *
	 * @return The string representing the nicely formatted number.
	*/
	static public String formatDouble(double dval) {
		if (dval == Double.NEGATIVE_INFINITY) {
			return "-infinity";
		}
		if (dval == Double.POSITIVE_INFINITY) {
			return "infinity";
		}
		// The pattern allows up to 66 fraction digits with no grouping, so for example 1.5 prints
		// as "1.5" and 2.0 prints as "2". The shared DecimalFormat is used by one thread at a time.
		synchronized (FORMAT) {
			return FORMAT.format(dval);
		}
	}

	// Wrapper for parsing doubles
	public static double parseDouble(String value) {
   	try {
   	    if (value == null) {
				throw new Exception("Null value cannot be converted to a floating point number.");
			}
			// The infinity words are matched after trimming and without regard to case, the same
			// forms formatDouble produces.
			String trimmed = value.trim();
   	    // Handle infinities
   	    if (trimmed.equalsIgnoreCase("-infinity")) {
   	    	return Double.NEGATIVE_INFINITY;
   	    }
   	    if (trimmed.equalsIgnoreCase("infinity")) {
   	    	return Double.POSITIVE_INFINITY;
   	    }
   	    try {
				return Double.parseDouble(trimmed);
		  	} catch (Throwable t) {
				// Replaces the NumberFormatException with a message that quotes the trimmed input.
				throw new Exception("Cannot convert \"" + trimmed + "\" to double precision floating point number");
			}
       	} catch (Throwable t) {
       		throw rethrow(t);
      	}
	}

    /**
     * Indicates the Java class that this DataType uses for representing values.
     * @return the class of values using by this type
     */
    @Override
    public Class getValueClass() {
        // Reports the primitive double class, although parse returns boxed Double values.
        return double.class;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Generic trick: the unchecked cast lets a checked throwable be thrown without a throws
        // clause. The method never returns normally.
        throw (T) t;
    }
}
