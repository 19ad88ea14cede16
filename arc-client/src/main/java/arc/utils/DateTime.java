package arc.utils;

import arc.Clock;
import arc.DateType;
import arc.DateValue;
import arc.LocaleHolder;
import arc.Mode;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and formats the server's dates: dd-MMM-yyyy with an optional HH:mm or HH:mm:ss, the
 * symbolic values now, today and epoch, and expressions of the form
 * "&lt;date&gt; &lt;+|-&gt; &lt;n&gt; &lt;unit&gt;" with unit one of sec, min, hour, day, week,
 * month, year.
 */
public class DateTime {

	private static final String[] PATTERNS = { "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy HH:mm", "dd-MMM-yyyy" };

	private static final Pattern EXPRESSION = Pattern.compile(
			"(.+?)\\s+([+-])\\s*(\\d+)\\s+(sec|min|hour|day|week|month|year)", Pattern.CASE_INSENSITIVE);

	private static final String[] UNITS = { "sec", "min", "hour", "day", "week", "month", "year" };

	private static final int[] FIELDS = { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
			Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

	private final Date date;
	private final boolean hasTime;
	private final boolean hasSeconds;

	public DateTime(Date date, boolean hasTime, boolean hasSeconds) {
		this.date = date;
		this.hasTime = hasTime;
		this.hasSeconds = hasSeconds;
	}

	/**
	 * The date, keeping this value's precision when formatted.
	 */
	public Date toDate() {
		return new DateValue(date.getTime(), hasTime, hasSeconds);
	}

	/**
	 * The current time as dd-MMM-yyyy HH:mm:ss.
	 */
	public static String format() {
		return DateType.formatDateTime(new Date(Clock.now()));
	}

	/**
	 * Parses with date and time in the zone (the default zone when null); null when the text does
	 * not parse.
	 */
	public static Date parseDefault(String s, TimeZone tz) {
		try {
			return parseDate(s, tz == null ? TimeZone.getDefault() : tz);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date parseDate(String s, TimeZone tz) throws ParseException {
		return parseWithOptions(s, tz, Mode.YES, true);
	}

	/**
	 * Parses in the zone; without a time in the mode the value is cut to the day, and without
	 * seconds it is cut to the minute.
	 */
	public static Date parseWithOptions(String s, TimeZone tz, Mode mode, boolean withTime) throws ParseException {
		return parse(s, tz, mode, withTime, null);
	}

	/**
	 * Parses dates in the given format; the symbolic values and expressions are also accepted.
	 */
	public static Date parseWithFormatOptions(SimpleDateFormat format, String s, TimeZone tz, Mode mode)
			throws ParseException {
		return parse(s, tz, mode, true, format);
	}

	private static Date parse(String s, TimeZone tz, Mode mode, boolean withTime, SimpleDateFormat format)
			throws ParseException {
		if (s == null) {
			throw new ParseException("No date given", 0);
		}
		String text = s.trim();
		Calendar cal = Calendar.getInstance(tz);
		Matcher m = EXPRESSION.matcher(text);
		if (m.matches()) {
			cal.setTime(parseBase(m.group(1).trim(), tz, format));
			int amount = Integer.parseInt(m.group(3));
			String unit = m.group(4).toLowerCase();
			for (int i = 0; i < UNITS.length; i++) {
				if (UNITS[i].equals(unit)) {
					cal.add(FIELDS[i], m.group(2).equals("-") ? -amount : amount);
				}
			}
		} else {
			cal.setTime(parseBase(text, tz, format));
		}
		if (!mode.includesTime()) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		} else if (!withTime) {
			cal.set(Calendar.SECOND, 0);
		}
		if (!mode.includesTime() || !withTime) {
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTime();
	}

	private static Date parseBase(String text, TimeZone tz, SimpleDateFormat format) throws ParseException {
		if (text.equalsIgnoreCase("now")) {
			return new Date(Clock.now());
		}
		if (text.equalsIgnoreCase("today")) {
			Calendar cal = Calendar.getInstance(tz);
			cal.setTimeInMillis(Clock.now());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
		if (text.equalsIgnoreCase("epoch")) {
			return new Date(0);
		}
		if (format != null) {
			Date d = parseWhole(format, text, tz);
			if (d != null) {
				return d;
			}
		} else {
			for (String pattern : PATTERNS) {
				Date d = parseWhole(new SimpleDateFormat(pattern, LocaleHolder.currentLocale()), text, tz);
				if (d != null) {
					return d;
				}
			}
		}
		throw new ParseException("Invalid date: " + text, 0);
	}

	/**
	 * The date when the whole text matches the format, otherwise null.
	 */
	private static Date parseWhole(SimpleDateFormat format, String text, TimeZone tz) {
		format.setTimeZone(tz);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(text, pos);
		if (d == null || pos.getIndex() != text.length()) {
			return null;
		}
		return d;
	}
}
