package arc;

/**
 * Instances of this class represent a data type whose values are one of a
 * set of options, or a term contained in a dictionary.
 * <p>
 */
public class EnumerationType extends DataType {

    /** A set of predefined options. */
    private Option[] options;

    /** Should option matching be case sensitive? */
    private boolean caseSensitive;

    /** The dictionary to be used for controlled vocabulary (may be null). */
    private Dictionary dictionary;

    /**
     * A default case-insensitive instance.
     */
    public EnumerationType() {

        // No options and no dictionary: no value is valid.
        options = new Option[0];
        caseSensitive = false;
        dictionary = null;
    }

    /**
     * An instance whose values are one of the options.
     */
    public EnumerationType(Option[] options, boolean caseSensitive) {
        this.options = options;
        this.caseSensitive = caseSensitive;
    }

    /**
     * An instance whose values are the terms of the dictionary.
     */
    public EnumerationType(Dictionary dictionary) {
        this.dictionary = dictionary;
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

        EnumerationType type = (EnumerationType) u;
        if (caseSensitive != type.caseSensitive) {
            return false;
        }
        if ((options == null) && (type.options != null)) {
            return false;
        }
        if ((options != null) && (type.options == null)) {
            return false;
        }
        // Options are compared in order, so the same options in a different order make the types
        // unequal.
        if (options != null) {
            if (options.length != type.options.length) {
                return false;
            }
            for (int i = 0; i < options.length; i++) {
                if (!options[i].isEqualTo(type.options[i])) {
                    return false;
                }
            }
        }
        if (!ObjectUtil.equal(dictionary,type.dictionary)) {
            return false;
        }
        return true;
    }

	/**
	* @see DataType#getTypeId
	*/
	@Override
	public int getTypeId() {
		return 5;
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
		return "enumeration";
	}

    /**
     * Provides a description of this data type, suitable for use in help
     * messages etc.
     *
     * @return the type description
     */
    @Override
    public String getHelp() {

        if (dictionary == null) {
            String help = "one of [";
            for (int i = 0; i < options.length; i++) {
                if (i != 0) {
                    help += ", ";
                }
                help += options[i];
            }
            return help + "]";
        } else {
            return "a term contained in the dictionary " + dictionary.getName();
        }
    }

    /**
     * Checks if a string value is a valid instantiation of the an entity
     * of this data type.
     *
     * @return true if the string is a valid form, otherwise false
     */
    @Override
    public boolean isValid(String s) {

        if (s == null) {
            return false;
        }
        // Lookup dictionary?
        if (dictionary != null) {
            try {
                // A lookup failure is swallowed and the value is treated as invalid.
                if (dictionary.lookup().contains(s)) {
                    return true;
                }
            } catch (Throwable t) {
            }
            return false;
        }

        // Apply the supplied options - either case-sensitive or not
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            if (caseSensitive) {
                // Option text is matched against the raw input without trimming.
                if (option.getValue().equals(s)) {
                    return true;
                }
            } else {
               if (option.getValue().equalsIgnoreCase(s)) {
                  return true;
               }
            }
        }
        return false;
    }

    @Override
    public Object parse(Object value) {
		return value;
	}

	@Override
	public Object parseWithFormat(Object value, String format) {
		if (dictionary == null) {
			return value;
		}
		// Sanity check the format first:
		if ((format == null) || (format.equals(""))) {
			return value;
		}
	    // The value is returned unchanged whenever the format is empty, invalid, or produces no
	    // result.
	    TermLookup termLookup = dictionary.lookup();
	    if (!termLookup.isValid(format)) {
			return value;
	    }
	    String val = termLookup.format(value.toString(), format, null);
	    if (val == null) {
			return value;
	    } else {
			return val;
		}
	}

	@Override
	public String formatValue(Object value) {
		return value.toString();
	}

	@Override
	public Class getValueClass() {
		// There is no single Java value class, so callers must handle null here.
		return null;
	}
}
