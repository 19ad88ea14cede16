package app.util;

import arc.DateType;

import java.text.ParseException;
import java.util.Date;

/**
 * Parses dates in the server's date format.
 */
public class DateParser {

	public static Date parse(String text) throws ParseException {
		// Text that DateType cannot parse throws ParseException, which Converter turns into null.
		return DateType.parseDate(text);
	}
}
