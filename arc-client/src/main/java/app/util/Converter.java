package app.util;

import arc.dtype.HierarchicalId;
import arc.utils.DateTime;

import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * <p>
 * This class handles conversion of values to match those of a provided template
 * object.
 */
public class Converter {

	/**
	 * Cast a value to a specific type (determined by the template object). Note that if the cast
	 * cannot be performed, then a ClassCastException will be thrown.
	 * 
	 * @param value
	 *            Value to convert.
	 * @param template
	 *            Template object (value, value type will be used)
	 */
	public static Object cast(Object value, Object template) {
		Object ret = convert(value, template);
		if (ret == null) {
			// Also thrown when convert hands back the original value, which is never null, so that
			// case returns the value unchanged.
			throw new ClassCastException("Cannot cast " + value.getClass() + " to " + template.getClass());
		} else {
			return ret;
		}
	}

	/**
	 * Convert a value to match that of a template value / object. Note that if
	 * unable to perform a conversion, then null is returned (or, in some cases,
	 * the original value). If you wish to determine if a conversion has been
	 * performed, then inspect the return value using the java <i>instanceof</i>
	 * operator.
	 * 
	 * @param value
	 *            Value to convert.
	 * @param template
	 *            Template object (value, value type will be used)
	 */
	public static Object convert(Object value, Object template) {

		// A value that already is of the template's class (or a subclass) is kept as it is.
		if (template.getClass().isInstance(value)) {
			return value;
		}

		// String conversion
		if (template instanceof String || template instanceof Pattern) {
			// Any value becomes its text form for a String or Pattern template, so a Pattern is
			// never built here.
			return value.toString();
		}

		if (template instanceof Collection && value instanceof String) {
			return ValueParser.parseList(value.toString());
		}

		// number conversion
		if (template instanceof Number) {
			if (value instanceof Number) {
				Number nval = (Number) value;
				Number ret = convertNumber(nval, (Number) template);
				if (ret == null) {
					// Unreachable for the standard boxed types; other Number templates keep the
					// value in its original type.
					return nval;
				} else {
					return ret;
				}
			} else if (value instanceof String) {
				String sval = (String) value;
				try {
					if (template instanceof Byte) {
						// Parse failures give null; a string with a Number template of any other
						// type falls through to the later checks.
						return new Byte(Byte.parseByte(sval));
					}
					if (template instanceof Short) {
						return new Short(Short.parseShort(sval));
					}
					if (template instanceof Integer) {
						return new Integer(Integer.parseInt(sval));
					}
					if (template instanceof Long) {
						return new Long(Long.parseLong(sval));
					}
					if (template instanceof Float) {
						return new Float(Float.parseFloat(sval));
					}
					if (template instanceof Double) {
						return new Double(Double.parseDouble(sval));
					}
				} catch (Throwable e) {
					return null;
				}
			}
			// date to 'long' conversion (note: assumes millisecond's since
			// epoch)
			if (template instanceof Long && value instanceof Date) {
				return new Long(((Date) value).getTime());
			}
		}

		// range conversion
		if (template instanceof Range) {

			Range trange = (Range) template;
			Object min = null;
			Object max = null;

			if (trange.getMin() != null) {
				// Each bound is converted on its own; if either fails the original value is
				// returned, not null.
				min = convert(value, trange.getMin());
				if (min == null) {
					return value;
				}
				if (!(min instanceof Comparable)) {
					return value;
				}
			}
			if (trange.getMax() != null) {
				max = convert(value, trange.getMax());
				if (max == null) {
					return value;
				}
				if (!(max instanceof Comparable)) {
					return value;
				}
			}
			// Both ends take the same converted value and are inclusive, so a single value becomes
			// a one-point range.
			return new Range(null, (Comparable) min, true, (Comparable) max, true);
		}

		// date conversion
		if (template instanceof Date) {
			if (value instanceof DateTime) {
				return ((DateTime) value).toDate();
			} else {
				try {
					return DateParser.parse(value.toString());
				} catch (Throwable e) {
					return null;
				}
			}
		}
		if (template instanceof DateTime && value instanceof Date) {
			// Goes only from Date to DateTime; other values with a DateTime template give null.
			return new DateTime((Date) value, true, true);
		}

		if (template instanceof HierarchicalId) {
			if (value instanceof Number) {
				// A number becomes a single-part id.
				return new HierarchicalId(new long[] { ((Number) value).longValue() });
			} else if (value instanceof String) {
				try {
					return HierarchicalId.parse((String) value);
				} catch (Throwable e) {
					return null;
				}
			}
		}

		if (template instanceof Boolean) {
			try {
				String sval = value.toString();
				// Anything whose text BooleanParser rejects gives null.
				return new Boolean(BooleanParser.parse(sval));
			} catch (Throwable e) {
				return null;
			}
		}

		// default - return null
		return null;
	}

	private static Number convertNumber(Number value, Number template) {

		if (template instanceof Byte) {
			// Narrowing keeps only the low bits, so 300 becomes a Byte of 44.
			return new Byte(value.byteValue());
		}
		if (template instanceof Short) {
			return new Short(value.shortValue());
		}
		if (template instanceof Integer) {
			return new Integer(value.intValue());
		}
		if (template instanceof Long) {
			return new Long(value.longValue());
		}
		if (template instanceof Float) {
			return new Float(value.floatValue());
		}
		if (template instanceof Double) {
			return new Double(value.doubleValue());
		}
		return null;
	}

}
