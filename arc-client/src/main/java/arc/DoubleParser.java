package arc;

/**
 * Parser for instances of DoubleType.
 */
@SuppressWarnings({ "unchecked","rawtypes" })
class DoubleParser implements arc.Parser {

	/** The type this parser was created for. */
	final DoubleType doubleType;

	/**
	* Creates a double parser for the given type.
	*/
	DoubleParser(DoubleType doubleType) {
		this.doubleType = doubleType;
	}

	// wrapper
	@Override
	public Double parse(String value) {
		// Delegates to the static parser, so the bounds and dictionary of doubleType are not
		// applied.
		return DoubleType.parseDouble(value);
	}
}
