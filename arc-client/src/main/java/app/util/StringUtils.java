package app.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String utility functions.
 */
public class StringUtils {

	/**
	 * Escape single quotes.
	 * 
	 * @param str
	 *            String to escape.
	 */
	public static String escape(String str) {
		return escape(str, "\\", '\'');
	}

	/**
	 * Escape specified character.
	 * 
	 * @param str
	 *            String to escape.
	 * @param escapeSeq
	 *            Escape sequence to apply.
	 * @param escapeChar
	 *            Character to escape.
	 */
	public static String escape(String str, String escapeSeq, char escapeChar) {
		if (str == null) {
			return null;
		}
		// The builder is borrowed from the pool and must be released in finally, so the result is
		// turned into a string before release.
		CharBuilder buf = BufferPool.acquire(str.length());
		try {
			int sta = 0;
			int pos = -1;
			while (sta >= 0) {
				// Searching from pos + 1 moves past the character just handled, so the loop ends.
				pos = str.indexOf(escapeChar, pos + 1);
				if (pos == -1) {
					break;
				}
				buf.append(str.substring(sta, pos));
				buf.append(escapeSeq);
				// sta stays on the matched character, so the character itself is kept and copied
				// after the escape sequence; with the defaults a'b becomes a\'b.
				sta = pos;
			}
			buf.append(str.substring(sta));
			return buf.toString();
		} finally {
			BufferPool.release(buf);
		}
	}

	/**
	 * Test if two strings are equal where either one or both of the strings may
	 * be null.
	 * 
	 * @param value1
	 *            First value.
	 * @param value2
	 *            Second value.
	 */
	public static boolean equalsSafe(String value1, String value2) {
		if (value1 == null) {
			if (value2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (value2 == null) {
				return false;
			} else {
				return value1.equals(value2);
			}
		}
	}

	/**
	 * Test if two strings are equal where either one or both of the strings may
	 * be null.
	 * 
	 * @param value1
	 *            First value.
	 * @param value2
	 *            Second value.
	 */
	public static boolean equalsIgnoreCaseSafe(String value1, String value2) {
		if (value1 == null) {
			if (value2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (value2 == null) {
				return false;
			} else {
				return value1.equalsIgnoreCase(value2);
			}
		}
	}

	/**
	 * Only a backslash starts an escape, whatever escapeChar is; escapeChar only names an extra
	 * character that may follow the backslash.
	 */
	public static String unescape(String s, char escapeChar) {
		StringBuffer ret = new StringBuffer(s.length());

		StringCharacterIterator i = new StringCharacterIterator(s);
		for (char c = i.current(); c != CharacterIterator.DONE; c = i.next()) {
			switch (c) {
			case '\\':
				// readEscape leaves the iterator on the escape body's last character, so the loop's
				// next() continues after it.
				ret.append(readEscape(i, escapeChar));
				break;
			default:
				ret.append(c);
			}
		}

		return ret.toString();
	}

	/*
	 * Read the character(s) following a backslash and return the escaped
	 * character.
	 */
	private static char readEscape(StringCharacterIterator i, char escapeChar) {
		try {
			char next = i.next();
			if (next == CharacterIterator.DONE) {
				throw new Exception("Invalid string literal - unexpected end of escape.");
			}

			// Checked before the switch, so an escapeChar that is also a letter such as n is
			// returned as itself instead of a control character.
			if (next == escapeChar) {
				return escapeChar;
			}

			switch (next) {
			case '\\':
				return '\\';

			case 'b':
				return '\b';

			case 'f':
				return '\f';

			case 'n':
				return '\n';

			case 'r':
				return '\r';

			case 't':
				return '\t';

			case 'u':
				return readUnicodeEscape(i);

			// A leading 0 to 3 allows three octal digits; from 4 up only two are read, which keeps
			// the value within 0377.
			case '0':

			case '1':

			case '2':

			case '3':
				return readOctalEscape(i, 3);

			case '4':

			case '5':

			case '6':

			case '7':

			case '8':

			case '9':
				return readOctalEscape(i, 2);

			default:
				// Wrapped as a checked Exception and then rethrown unchecked through rethrow, so
				// callers see it without a throws clause.
				throw new Exception("Invalid string literal - invalid " + "escape sequence");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static char readUnicodeEscape(StringCharacterIterator i) {
		StringBuffer ret = new StringBuffer(4);
		// Reads up to four hex digits; fewer remain at the end of input and parseInt then reads
		// whatever it got.
		for (char next = i.next(); next != CharacterIterator.DONE && ret.length() != 4; next = i.next()) {
			ret.append(next);
		}
		i.previous();

		return (char) Integer.parseInt(ret.toString(), 16);
	}

	private static char readOctalEscape(StringCharacterIterator i, int maxChars) {
		StringBuffer ret = new StringBuffer(maxChars);
		// The digit that chose this branch is already current and counts toward maxChars.
		ret.append(i.current());
		// After the loop the iterator rests one character past the last digit read.
		for (char next = i.next(); next >= '0' && next <= '7' && ret.length() != maxChars; next = i.next()) {
			ret.append(next);
		}
		i.previous();

		return (char) Integer.parseInt(ret.toString(), 8);
	}

	/**
	 * Convert a list of objects to a string.
	 * 
	 * @param list
	 *            List to convert.
	 */
	public static String listToString(List list) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (list != null) {
			boolean firstValue = true;
			Iterator it = list.iterator();
			while (it.hasNext()) {
				if (firstValue) {
					firstValue = false;
				} else {
					sb.append(",");
				}
				Object value = it.next();
				// Null elements print as "null" instead of failing.
				sb.append(String.valueOf(value));
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Joins together a set of values and returns a string representation. If
	 * the supplied iterator is null, null will be returned - but if the
	 * iterator has only one element, only that element will be returned without
	 * a separator.
	 * 
	 * @param values
	 *            The values to join together.
	 * @param delimiter
	 *            The delimiter to add between values.
	 */
	public static String join(Iterator values, String delimiter) {
		return join(values, delimiter, false);
	}

	/**
	 * Joins together a set of values and returns a string representation.
	 * 
	 * @param values
	 *            The values to join together.
	 * @param delimiter
	 *            The delimiter to add between values.
	 * @param ignoreNulls
	 *            A boolean indicating whether or not to ignore null values.
	 */
	public static String join(Iterator values, String delimiter, boolean ignoreNulls) {
		if (values == null) {
			return null;
		}
		// An empty iterator gives null, not an empty string.
		if (!values.hasNext()) {
			return null;
		}
		Object first = values.next();
		if (!values.hasNext()) {
			// A single null element gives null, while a null first element among several is just
			// skipped.
			return first == null ? null : first.toString();
		}

		// pre-allocate a reasonably size buffer and append the first element
		StringBuffer buf = new StringBuffer(256);
		if (first != null) {
			buf.append(first);
		}
		while (values.hasNext()) {
			// With ignoreNulls a null adds no delimiter either; without it a null leaves an empty
			// slot between two delimiters.
			if (ignoreNulls) {

				// ignore null values, appending the delimiter first - because
				// we have to assume we have
				// one since this isn't the last value.
				Object value = values.next();
				if (value != null) {
					if (delimiter != null && first != null) {
						buf.append(delimiter);
					}
					buf.append(value);
					first = value;
				}
				continue;
			} else {
				if (delimiter != null) {
					buf.append(delimiter);
				}
				Object value = values.next();
				if (value != null) {
					buf.append(value);
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Returns a count of the number of occurrences of a character within a
	 * string.
	 * 
	 * @param value
	 *            String to scan.
	 * @param ch
	 *            Character to count.
	 */
	public static int countChar(String value, char ch) {
		// A null value throws; the loop counts every match including adjacent ones, so "aaa" with
		// 'a' gives 3.
		int pos = value.indexOf(ch);
		if (pos == -1) {
			return 0;
		}
		int count = 0;
		while (pos >= 0) {
			count++;
			pos = value.indexOf(ch, pos + 1);
		}
		return count;
	}

	/**
	 * Returns true if a string value is not blank, ie - not null and not empty.
	 * 
	 * @param str
	 *            String to test.
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Returns true if a string value is blank, ie - null or empty.
	 * 
	 * @param str
	 *            String to test.
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		// Whitespace-only strings are not blank.
		if (str.length() == 0) {
			return true;
		}
		return false;
	}

	public static String capitalizeWords(String text, String delimiter) {
		if(text == null || delimiter == null) {
			return text;
		}
		
		String[] words = text.split(Pattern.quote(delimiter));
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < words.length; i++) {
			// Empty pieces from repeated delimiters are dropped along with their delimiter.
			if(words[i].length() == 0) {
				continue;
			}
			sb.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1).toLowerCase());
			// A delimiter follows each word except the last piece, so an empty last piece leaves a
			// trailing delimiter.
			if(i != (words.length - 1)) {
				sb.append(delimiter);
			}
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Capitalize words. 
	 * 
	 * @param text
	 */
	public static String capitalizeWords(String text) {
		return capitalizeWords(text, " ");
	}

	/**
	 * Rethrow a throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so a checked throwable passes out without being declared;
		// the return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
	
}
