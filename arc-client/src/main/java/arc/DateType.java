package arc;

import arc.utils.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A data type for dates, with or without a time.
 * <p>
 * <pre>
 * - dd-MMM-yyyy
 * - dd-MMM-yyyy HH:mm
 * - dd-MMM-yyyy HH:mm:ss
 * </pre>
 */
public class DateType extends DataType {

	/** When a fully-featured date and time instance is required. */
	public static final DateType DEFAULT = new DateType();

	/**
	 * Shared instance whose values carry only a date, built through setMode(false) rather than the
	 * Mode constructor.
	 */
	public static final DateType NO_TIME = DateType.createNoTime();

	/** The help or description text for this data type. */
	public static final String FULL_HELP = "Date in the format 'DD-MMM-YYYY' or 'DD-MMM-YYYY HH:MM:SS' with a 24 hour clock. The time is optional. Dates use the proleptic Gregorian and Julian calendar. Dates also support the symbolic values: ['now' is current time, 'today' is current date, 'epoch' is the origin of time values (" + epochText() + ")]. Expressions of the form: '<date> <+|-> <range> <unit>' where unit is one of: [sec,min,hour,day,week,month,year]";

	/**
	 * Built when the class loads, so the epoch text follows whatever locale LocaleHolder reports
	 * at that moment and does not change later.
	 */
	public static final String SHORT_HELP = "Date in the format 'DD-MMM-YYYY'. Dates use the proleptic Gregorian and Julian calendar. Dates also support the symbolic values: ['now' is current time, 'today' is current date, 'epoch' is the origin of date values (" + formatDate(new Date(0)) + ")]. Expressions of the form: '<date> <+|-> <range> <unit>' where unit is one of: [sec,min,hour,day,week,month,year]";

    /** Whether values of this type include a time. */
    private Mode mode;

	/** Should times include seconds? */
	private boolean withTime = true;

	/** The UTC time zone. */
	private static TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	* Default constructor, will use time
	*/
	public DateType() {
		// Defaults to values that carry a time; withTime also starts true, so formatting includes
		// seconds.
		this(Mode.YES);
	}

	/**
	* Constructs a date type with the given mode.
	*
	* @param mode  Whether the date has time or date or is unknown
	*/
	public DateType(Mode mode) {
		this.mode = mode;
	}

	/**
	* Sets the mode from the given flag.
	*
	* @param b  true if values include a time
	*/
	public void setMode(boolean b) {
		// Maps the flag onto a Mode, so after this call the mode can only be whatever
		// Mode.fromFlag returns, never an arbitrary value.
		this.mode = Mode.fromFlag(b);
	}

    /**
     * Should times include seconds?
     *
     * @return true if times include seconds
     */
	public boolean isWithTime() {
		return this.withTime;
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

        // The cast relies on super.isEqualTo having already rejected objects of any other class.
        DateType dt = (DateType) u;
        if (!mode.equals(dt.mode)) {
            return false;
        }
        // The negation binds first, so this returns false when withTime equals the other type's
        // flag and continues when they differ.
        if (!withTime == dt.isWithTime()) {
            return false;
        }
        return true;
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
        try {
            // Any failure, including a runtime exception from parsing, counts as invalid rather
            // than propagating to the caller.
            if (parse(value) == null) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

	// Parses the specified string using the default date pattern.
	@Override
	public Object parse(Object value) throws ParseException {
		return parseWithFormat(value, null);
	}

    @Override
    public Object parseWithFormat(Object value, String pattern) throws ParseException {
        // Date values pass through unchanged, so no mode or time zone rules are applied to them.
        if (value instanceof Date) {
            return value;
        }
        if (pattern == null) {
            // Without a pattern, parsing follows this type's mode and seconds flag in the default
            // time zone.
            return parseDateMode(value.toString(), mode, withTime);
        }
        // With an explicit pattern, the seconds flag is not consulted; only the mode reaches the
        // parser.
        return parseDateWithFormat(new SimpleDateFormat(pattern), value.toString(), TimeZone.getDefault(), mode);
    }

	@Override
	public String formatString(String s) throws ParseException {
		// A null input is returned as it is, not converted to an empty string.
		if (s == null) {
			return s;
		} else if (s.equalsIgnoreCase("now")) {
			// Reformat the time
			String pattern;
			// "now" drops the time entirely when the mode carries no time, so it formats the same
			// as "today".
			if (mode.includesTime()) {
				if (withTime) {
					pattern = "dd-MMM-yyyy HH:mm:ss";
				} else {
					pattern = "dd-MMM-yyyy HH:mm";
				}
			} else {
				pattern = "dd-MMM-yyyy";
			}
			SimpleDateFormat fmt = new SimpleDateFormat(pattern, LocaleHolder.currentLocale());
			return fmt.format(Clock.now());
		} else if (s.equalsIgnoreCase("today")) {
			SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy", LocaleHolder.currentLocale());
			return fmt.format(Clock.now());
		} else if (s.equalsIgnoreCase("epoch")) {
			return epochText();
		}
		// Text that does not parse is returned exactly as given rather than raising an error.
		Date dt = DateTime.parseDefault(s, null);
		if (dt != null) {
			String pattern;
			// This choice of pattern must stay in step with the one used for "now" and the one in
			// formatValue.
			if (mode.includesTime()) {
				if (withTime) {
					pattern = "dd-MMM-yyyy HH:mm:ss";
				} else {
					pattern = "dd-MMM-yyyy HH:mm";
				}
			} else {
				pattern = "dd-MMM-yyyy";
			}
			SimpleDateFormat fmt = new SimpleDateFormat(pattern, LocaleHolder.currentLocale());
			return fmt.format(dt);
		} else {
			return s;
		}
	}

	/**
	 * Formats instant 0 in the default time zone, so the text shifts with the host zone.
	 */
	public static String epochText() {
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.currentLocale());
		return fmt.format(new Date(0));
	}

	/**
	* Parse using default format in the default time zone.
	*/
	public static Date parseDate(String date) throws ParseException {
		return parseDateInZone(date, TimeZone.getDefault());
	}

	/**
	* Parse using default format in the default time zone.
	*/
	public static Date parseDateLocal(String date) throws ParseException {
		return parseDateInZone(date, TimeZone.getDefault());
	}

	/**
	* Parse using default format in the default time zone.
	*
	* @param mode       The period the date expresses
	* @param withTime   Whether times include seconds
	*/
	public static Date parseDateMode(String s, Mode mode, boolean withTime) throws ParseException {
		return parseDateInZoneMode(s, TimeZone.getDefault(), mode, withTime);
	}

	public static Date parseDateInZone(String s, TimeZone tz) throws ParseException {
		return DateTime.parseDate(s, tz);
	}

	/**
	* Version of parseDateInZone that takes a mode and a flag for seconds.
	*/
	public static Date parseDateInZoneMode(String s, TimeZone tz, Mode mode, boolean withTime) throws ParseException {
		// All mode-aware parsing, including the symbolic values and offset expressions, is handled
		// by DateTime.
		return DateTime.parseWithOptions(s, tz, mode, withTime);
	}

    /**
     * Parse the specified date string using the supplied date format.
     */
    public static Date parseDateWithFormat(SimpleDateFormat format, String date, TimeZone tz, Mode mode) throws ParseException {
		return DateTime.parseWithFormatOptions(format, date, tz, mode);
	}

    /**
     * Provides a description of this data type, suitable for use in help
     * messages etc.
     *
     * @return the type description
     */
    @Override
    public String getHelp() {

        String help = null;
        // Only NO selects the short help; MAYBE and UNKNOWN get the full help, which mentions
        // times.
        switch (mode) {
        case YES:
            help = FULL_HELP;
            break;
        case NO:
            help = SHORT_HELP;
            break;
        case MAYBE:
            help = FULL_HELP;
            break;
        case UNKNOWN:
            help = FULL_HELP;
            break;
        default:
            help = SHORT_HELP;
            break;
        }
        return help;
    }

	@Override
	public int getTypeId() {
		// The type id must stay unique among the data types.
		return 4;
	}

	@Override
	public String getTypeName() {
		return typeKeyword();
	}

	public static String typeKeyword() {
		return "date";
	}

	/**
	* Formats a date and time with seconds.
	*/
	public static String formatDateTime(Date date) {
		if (date == null) {
		    return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.currentLocale());
		return formatWith(format, date);
	}

	/**
	* Formats a date and time without seconds.
	*/
	public static String formatDateTimeShort(Date date) {
		if (date == null) {
		    return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm", LocaleHolder.currentLocale());
		return formatWith(format, date);
	}

	public static String formatWith(DateFormat format, Date date) {

		return format.format(date);
	}

	/**
	* Formats a date without a time.
	*/
	public static String formatDate(Date date) {
		if (date == null) {
		    return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", LocaleHolder.currentLocale());
		return formatWithDate(format, date);
	}

	/**
	 * Returns null for a null date, unlike formatWith, which passes it straight to the format.
	 */
	public static String formatWithDate(DateFormat format, Date date) {
		if (date == null) {
		    return null;
		}

		return format.format(date);

	}

	/**
	* Formats the specified value as a string.
	*/
	@Override
	public String formatValue(Object value) {

		// Shortcut if a string - no parsing of date is required
		if (value instanceof String) {
			// Strings are returned unvalidated, which assumes they were already formatted.
			return (String) value;
		}
		Date d = (Date) value;
		// DateValue instances format themselves, which bypasses mode and seconds.
		if (d instanceof DateValue) {
			return d.toString();
		}
		if (mode.includesTime()) {
			if (withTime) {
				// These formats use the default locale, not LocaleHolder, so month names can
				// differ from the output of formatString.
				return formatWith(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss"), d);
			} else {
				return formatWith(new SimpleDateFormat("dd-MMM-yyyy HH:mm"), d);
			}
		}
		return formatWithDate(new SimpleDateFormat("dd-MMM-yyyy"), d);

	}

	/**
	 * Needed because the NO_TIME field initializer has to call setMode after construction.
	 */
	private static DateType createNoTime() {
		DateType type = new DateType();
		type.setMode(false);
		return type;
	}

    /**
     * Indicates the Java class that this DataType uses for representing values.
     * @return the class of values using by this type
     */
    @Override
    public Class getValueClass() {
        return Date.class;
    }

}
