/*
 * Exercises the value types DateType, DoubleType and EnumerationType. Each parses text to a value,
 * formats it back, validates text and compares its settings with another type. Dates accept
 * keywords and "+/- n unit" arithmetic and are kept at a time or date-only precision. Doubles are
 * range-checked and can carry a symbolic name. Enumerations check against a fixed option list or a
 * dictionary lookup. The default locale is forced to English for the whole class, because month
 * names in the expected text depend on it.
 */
package arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import arc.utils.DateTime;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataTypesTest {

    private static Locale saved;

    /**
     * Month abbreviations such as "Mar" come from the default locale. It is saved here and
     * restored after the class so that other tests keep their own.
     */
    @BeforeClass
    public static void englishMonths() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterClass
    public static void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void dateTypeParsesAndFormatsAtItsPrecision() throws Exception {
        Date d = (Date) DateType.DEFAULT.parse("05-Mar-2020 13:45:10");
        assertEquals("05-Mar-2020 13:45:10", DateType.DEFAULT.formatValue(d));
        assertEquals("05-Mar-2020", DateType.NO_TIME.formatValue(DateType.NO_TIME.parse("05-Mar-2020 13:45")));
        // Text without seconds is parsed and reformatted at full precision, so ":00" is filled in.
        assertEquals("05-Mar-2020 13:45:00", DateType.DEFAULT.formatString("05-Mar-2020 13:45"));
        assertEquals(new Date(0), DateType.DEFAULT.parse("epoch"));
        // Under NO_TIME, "now" formats as just today's date, the same text `formatDate` gives.
        assertEquals(DateType.formatDate(new Date()), DateType.NO_TIME.formatString("now"));
    }

    @Test
    public void dateExpressionsAddOrSubtractUnits() throws Exception {
        // Unit names match in any case: "day", "MONTH" and "sec" all parse.
        assertEquals("03-Jan-2020 00:00:00", DateType.DEFAULT.formatString("01-Jan-2020 00:00:00 + 2 day"));
        // One month back from 1 January crosses into December of the year before and keeps the
        // 06:00 time.
        assertEquals("01-Dec-2019 06:00:00", DateType.DEFAULT.formatString("01-Jan-2020 06:00:00 - 1 MONTH"));
        // 90 seconds carries into the minutes, giving 00:01:30.
        assertEquals("01-Jan-2020 00:01:30", DateType.DEFAULT.formatString("01-Jan-2020 00:00:00 + 90 sec"));
        long dayStart = DateType.parseDate("today").getTime();
        // A week is 604800000 ms. The one-hour tolerance absorbs a daylight-saving shift inside
        // that week.
        assertEquals(7 * 86400000L, DateType.parseDate("today + 1 week").getTime() - dayStart, 3600000L);
    }

    @Test
    public void invalidDatesAreRejected() throws Exception {
        // The parse is not lenient: 31 February is rejected rather than rolled into March.
        assertFalse(DateType.DEFAULT.isValid("31-Feb-2020"));
        assertFalse(DateType.DEFAULT.isValid("05-Mar-2020 junk"));
        assertFalse(DateType.DEFAULT.isValid("today + 1 fortnight"));
        assertFalse(DateType.DEFAULT.isValid(null));
        // `formatString` gives back text it cannot parse unchanged instead of throwing.
        assertEquals("junk", DateType.DEFAULT.formatString("junk"));
        try {
            // ISO-style text is not an accepted form, and the ParseException quotes the text it
            // got.
            DateType.parseDate("2020-03-05");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage().contains("2020-03-05"));
        }
    }

    @Test
    public void dateWithFormatUsesThePatternAndMode() throws Exception {
        // The explicit pattern reads the text, and NO_TIME then drops the 13:45, so full
        // formatting shows midnight.
        Date d = (Date) DateType.NO_TIME.parseWithFormat("2020/03/05 13:45", "yyyy/MM/dd HH:mm");
        assertEquals("05-Mar-2020 00:00:00", DateType.formatDateTime(d));
        // A value that is already a Date is returned as the same instance, and the format is not
        // used.
        assertTrue(DateType.DEFAULT.parseWithFormat(d, "ignored") == d);
    }

    @Test
    public void dateTimeKeepsItsPrecisionWhenFormatted() {
        Date d = new DateTime(new Date(0), false, false).toDate();
        // A DateTime built with both flags false yields a Date that formatValue prints as a date
        // only.
        assertEquals(DateType.formatDate(new Date(0)), DateType.DEFAULT.formatValue(d));
        assertEquals(DateType.epochText(), new DateTime(new Date(0), true, true).toDate().toString());
    }

    @Test
    public void typesAreEqualBySettings() {
        // Types compare by their settings, not by identity, so a fresh default DateType equals
        // DEFAULT.
        assertTrue(DateType.DEFAULT.isEqualTo(new DateType()));
        assertFalse(DateType.DEFAULT.isEqualTo(DateType.NO_TIME));
        assertFalse(DateType.DEFAULT.isEqualTo(DoubleType.UNBOUNDED));
        // NON_NEGATIVE has the same settings as the range [0, +Infinity].
        assertTrue(DoubleType.NON_NEGATIVE.isEqualTo(new DoubleType(0, Double.POSITIVE_INFINITY)));
        assertFalse(DoubleType.NON_NEGATIVE.isEqualTo(DoubleType.UNBOUNDED));
        assertFalse(DoubleType.UNBOUNDED.isEqualTo(null));
        assertTrue(new EnumerationType().isEqualTo(new EnumerationType()));
    }

    @Test
    public void doubleTypeChecksBoundsAndFormats() throws Exception {
        assertFalse(DoubleType.NON_NEGATIVE.isValid("-1"));
        assertTrue(DoubleType.NON_NEGATIVE.isValid("0"));
        assertFalse(DoubleType.NON_NEGATIVE.isValid("abc"));
        // Both bounds are inclusive: 2 passes for [1, 2] and 2.5 does not.
        assertTrue(new DoubleType(1, 2).isValid("2"));
        assertFalse(new DoubleType(1, 2).isValid("2.5"));
        // Surrounding spaces are trimmed before "Infinity" is read.
        assertEquals(Double.POSITIVE_INFINITY, DoubleType.UNBOUNDED.parse(" Infinity "));
        assertEquals("-infinity", DoubleType.UNBOUNDED.formatValue(Double.NEGATIVE_INFINITY));
        assertEquals("2", DoubleType.UNBOUNDED.formatValue(2.0));
        // Formatting drops trailing zeros, so "1.50" becomes "1.5", and 2.0 becomes "2".
        assertEquals("1.5", DoubleType.UNBOUNDED.formatString("1.50"));
        assertEquals("A double-precision 64-bit IEEE 754 floating point number in the range [0.0,Infinity]",
                DoubleType.NON_NEGATIVE.getHelp());
    }

    @Test
    public void doubleParseErrorsNameTheText() {
        try {
            DoubleType.UNBOUNDED.parse("abc");
            fail();
        } catch (Exception e) {
            assertEquals("Cannot convert \"abc\" to double precision floating point number", e.getMessage());
        }
    }

    @Test
    public void symbolicDoublesKeepTheirName() throws Exception {
        // "name = value" parses to a SymbolicValue. Formatting removes the spaces around "=" and
        // the trailing zero.
        Object v = DoubleType.UNBOUNDED.parse("limit = 2.50");
        assertTrue(v instanceof SymbolicValue);
        assertEquals("limit=2.5", DoubleType.UNBOUNDED.formatValue(v));
        assertTrue(DoubleType.UNBOUNDED.isValid("-1e3"));
    }

    @Test
    public void enumerationWithoutDictionaryKeepsValues() {
        // With no options or dictionary, parse and parseWithFormat return the text unchanged, but
        // isValid has nothing to match, so it rejects everything.
        EnumerationType t = new EnumerationType();
        assertEquals("x", t.parse("x"));
        assertEquals("x", t.parseWithFormat("x", "upper"));
        assertFalse(t.isValid(null));
        assertFalse(t.isValid("x"));
        assertEquals("one of []", t.getHelp());
    }

    @Test
    public void enumerationsCheckValuesAgainstTheirOptionsOrDictionary() {
        Option[] colours = { new Option("red"), new Option("green") };
        // The second argument controls case: with true "Red" is rejected, and with false it is
        // accepted.
        EnumerationType exact = new EnumerationType(colours, true);
        assertTrue(exact.isValid("red"));
        assertFalse(exact.isValid("Red"));
        assertFalse(exact.isValid("blue"));
        assertTrue(new EnumerationType(colours, false).isValid("Red"));
        assertEquals("one of [red, green]", exact.getHelp());

        // A dictionary-backed enumeration asks the lookup's `contains` for each value, and its
        // help names the dictionary.
        EnumerationType terms = new EnumerationType(new Dictionary() {
            public String getName() {
                return "colours";
            }

            public TermLookup lookup() {
                return new TermLookup() {
                    public boolean contains(String term) {
                        return term.equals("red");
                    }

                    public boolean isValid(String format) {
                        return false;
                    }

                    public String format(String term, String format, String language) {
                        return null;
                    }
                };
            }
        });
        assertTrue(terms.isValid("red"));
        assertFalse(terms.isValid("blue"));
        assertEquals("a term contained in the dictionary colours", terms.getHelp());
    }
}
