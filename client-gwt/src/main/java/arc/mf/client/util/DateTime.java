package arc.mf.client.util;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.Date;

/**
 * Date helpers for GWT client code. "Server" formats are fixed; "client" formats start equal to
 * them and can be replaced at runtime through the setters.
 */
public class DateTime {

    public static final String DATE_TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";
    public static final String DATE_TIME_FORMAT_WITHOUT_SECONDS = "dd-MMM-yyyy HH:mm";
    public static final String DATE_FORMAT = "dd-MMM-yyyy";

    public static final DateTimeFormat SERVER_DATE_FORMAT = DateTimeFormat.getFormat(DATE_FORMAT);
    public static final DateTimeFormat SERVER_DATE_TIME_FORMAT = DateTimeFormat.getFormat(DATE_TIME_FORMAT);
    public static final DateTimeFormat SERVER_DATE_TIME_WITHOUT_SECONDS_FORMAT = DateTimeFormat.getFormat(DATE_TIME_FORMAT_WITHOUT_SECONDS);

    private static DateTimeFormat _defaultClientDateFormat = DateTimeFormat.getFormat(DATE_FORMAT);
    private static DateTimeFormat _defaultClientDateTimeFormat = DateTimeFormat.getFormat(DATE_TIME_FORMAT);
    private static DateTimeFormat _defaultClientDateTimeWithoutSecondsFormat = DateTimeFormat.getFormat(DATE_TIME_FORMAT_WITHOUT_SECONDS);

    public static Date parseServerDate(String dateTime) throws Throwable {
        String dv = dateTime;
        // A date with no space is taken as date-only and padded to midnight, so "05-Mar-2020"
        // parses as "05-Mar-2020 00:00:00" with the date-time format.
        if (dv.indexOf(' ') == -1) {
            dv = dv + " 00:00:00";
        }
        try {
            Date d = SERVER_DATE_TIME_FORMAT.parse(dv);
            if (d == null) {
                return null;
            }
            return d;
        } catch (Throwable pe) {
            // Any parse failure, including a null input failing at indexOf, is rethrown with the
            // original text rather than the padded one.
            throw new Exception("Unparseable date: '" + dateTime + "'");
        }
    }

    public static Date parseClientDate(String date) throws Throwable {
        if (date == null) {
            return null;
        }
        return clientDateFormat().parse(date);
    }

    public static Date parseClientDateTime(String dateTime) throws Throwable {
        return parseClientDateTime(dateTime, true);
    }

    public static Date parseClientDateTime(String dateTime, boolean time) throws Throwable {
        return parseClientDateTime(dateTime, time, true);
    }

    public static Date parseClientDateTime(String dateTime, boolean time, boolean withSeconds) throws Throwable {
        if (time) {
            return clientDateTimeFormat(withSeconds).parse(dateTime);
        } else {
            // When time is not required, a value without a space is parsed with the date-only
            // format and one with a space with the date-time format.
            int idx = dateTime.indexOf(' ');
            if (idx == -1) {
                return clientDateFormat().parse(dateTime);
            } else {
                return clientDateTimeFormat(withSeconds).parse(dateTime);
            }
        }
    }

    public static String dateAsClientString(Date date) {
        // Unlike the other formatters, this one does not check for null, so a null date goes
        // straight to the format call.
        return _defaultClientDateFormat.format(date);
    }

    public static String dateTimeAsClientString(Date date) {
        return dateTimeAsClientString(date, true);
    }

    public static String dateTimeAsClientString(Date date,
            boolean seconds) {
        if (date == null) {
            return null;
        }
        if (seconds) {
            return _defaultClientDateTimeFormat.format(date);
        } else {
            return _defaultClientDateTimeWithoutSecondsFormat.format(date);
        }
    }

    public static String dateTimeAsServerString(Date date) {
        if (date == null) {
            return null;
        }
        return SERVER_DATE_TIME_FORMAT.format(date);
    }

    public static String dateAsServerString(Date date) {
        if (date == null) {
            return null;
        }
        return SERVER_DATE_FORMAT.format(date);
    }

    public static String currentDateTimeInServerFormat() {
        return dateTimeAsServerString(new Date());
    }

    public static String currentDateTimeInClientFormat() {
        // This uses whatever client date-time format was last set, while the server variant always
        // uses the fixed pattern.
        return clientDateTimeFormat().format(new Date());
    }

    public static DateTimeFormat clientDateFormat() {
        return _defaultClientDateFormat;
    }

    public static void setClientDateFormat(final String format) {
        setClientDateFormat(DateTimeFormat.getFormat(format));
    }

    public static void setClientDateFormat(final DateTimeFormat format) {
        _defaultClientDateFormat = format;
    }

    public static DateTimeFormat clientDateTimeFormat(boolean seconds) {
        if (seconds) {
            return _defaultClientDateTimeFormat;
        } else {
            return _defaultClientDateTimeWithoutSecondsFormat;
        }
    }

    public static DateTimeFormat clientDateTimeFormat() {
        return clientDateTimeFormat(true);
    }

    public static void setClientDateTimeFormat(final String format) {
        setClientDateTimeFormat(DateTimeFormat.getFormat(format));
    }

    public static void setClientDateTimeFormat(final DateTimeFormat format) {
        _defaultClientDateTimeFormat = format;
    }

    public static String serverDateAsClientString(String date) {
        return clientDateFormat().format(SERVER_DATE_FORMAT.parse(date));
    }

    public static String serverDateTimeAsClientString(String date,
            boolean seconds) {
        if (seconds) {
            return clientDateTimeFormat(seconds).format(
                    SERVER_DATE_TIME_FORMAT.parse(date));
        } else {
            return clientDateTimeFormat(seconds).format(
                    SERVER_DATE_TIME_WITHOUT_SECONDS_FORMAT.parse(date));
        }
    }

    //CHECKSTYLE:OFF
    public static String durationAsString(long time) {
        return durationAsString(time, false, false);
    }

    //CHECKSTYLE:OFF
    public static String durationAsString(long time, boolean displayDays,
            boolean displayMilliSecs) {
        // Milliseconds are appended padded to three digits; for example 3723005 prints
        // "01:02:03.005".
        int ms = (int) (time % 1000);
        long secs = (time / 1000) % 60;
        long mins = (time / (1000 * 60)) % 60;

        NumberFormat nf = NumberFormat.getFormat("00");

        String s;
        if (displayDays) {
            // With days, hours wrap at 24 and the day count is unpadded, so 90000000 ms prints
            // "1:01:00:00".
            long hours = (time / (1000 * 60 * 60)) % 24;
            long days = (time / (1000 * 60 * 60 * 24));
            s = days + ":" + nf.format(hours) + ":" + nf.format(mins) + ":"
                    + nf.format(secs);
        } else {
            // Without days, hours are not wrapped at 24, so 90000000 ms (25 hours) prints
            // "25:00:00".
            long hours = (time / (1000 * 60 * 60));
            s = nf.format(hours) + ":" + nf.format(mins) + ":" + nf.format(secs);
        }
        if (displayMilliSecs) {
            s += "." + NumberFormat.getFormat("000").format(ms);
        }
        return s;

    }

    /**
     * Whether the year is leap.
     * 
     * @param year
     *            The year.
     * @return true for leap year.
     */
    public static boolean isLeapYear(int year) {
        // Negative years are always reported as non-leap.
        if (year < 0) {
            return false;
        }
        // Gregorian rule: every 400th year is leap, other century years are not, and any other
        // year divisible by 4 is.
        return ((year % 400) == 0) ? true
                : (((year % 100) != 0) && ((year % 4) == 0));
    }

    /**
     * Whether the year is leap. (Utility method.)
     * 
     * @param d
     *            a date to test.
     * @return true for leap year.
     */
    public static boolean isLeapYear(Date d) {
        // Date.getYear() counts from 1900.
        return isLeapYear(d.getYear() + 1900);
    }

    /**
     * Returns the number of days in the month.
     * 
     * @param d
     *            The date.
     * @return The number of days.
     */
    public static int numberOfDaysInMonth(Date d) {
        boolean isLeapYear = isLeapYear(d);
        int month = d.getMonth();
        // Date.getMonth() is zero-based: 1 is February, and 3, 5, 8, 10 are April, June,
        // September, November.
        switch (month) {
        case (1):
            return isLeapYear ? 29 : 28;
        case (3):
        case (5):
        case (8):
        case (10):
            return 30;
        default:
            return 31;
        }
    }

    /**
     * Adds a number of days.
     * 
     * @param d
     *            The date.
     * @param days
     *            Number of days to add.
     */
    public static void addDays(Date d, int days) {
        if (days == 0) {
            return;
        }
        // Date.setDate normalises overflow, so adding 5 days to 30 January gives 4 February. The
        // Date passed in is modified.
        d.setDate(d.getDate() + days);
    }

    /**
     * Gets a date after a number of days.
     * 
     * @param d
     *            The date.
     * @param days
     *            Number of days.
     * @return The new date.
     */
    public static Date dateAfterDays(Date d, int days) {
        // The input is copied first so that the caller's Date is left unchanged.
        Date dd = duplicate(d);
        addDays(dd, days);
        return dd;
    }

    /**
     * Gets the date of the day after d.
     * 
     * @param d
     *            The date.
     * @return The next day.
     */
    public static Date nextDay(Date d) {
        return dateAfterDays(d, 1);
    }

    /**
     * Subtracts a number of days from d.
     * 
     * @param d
     *            The date.
     * @param days
     *            The number of days to subtract.
     */
    public static void subtractDays(Date d, int days) {
        if (days == 0) {
            return;
        }
        d.setDate(d.getDate() - days);
    }

    /**
     * Gets the date before d, subtracting a number of days.
     * 
     * @param d
     *            The date.
     * @param days
     *            The number of days.
     * @return The previous day.
     */
    public static Date dateBeforeDays(Date d, int days) {
        Date dd = duplicate(d);
        subtractDays(dd, days);
        return dd;
    }

    /**
     * Gets the previous day.
     * 
     * @param d
     *            The date.
     * @return The previous day.
     */
    public static Date prevDay(Date d) {
        return dateBeforeDays(d, 1);
    }

    /**
     * Adds a number of months to the date.
     * 
     * @param d
     *            The date.
     * @param months
     *            The number of months.
     */
    public static void addMonths(Date d, int months) {

        // Overflowing days roll forward, so adding one month to 31 January gives 2 or 3 March, not
        // the end of February.
        d.setMonth(d.getMonth() + months);
    }

    /**
     * Gets the date after a number of months.
     * 
     * @param d
     *            The date.
     * @param months
     *            The number of months.
     * @return The new date.
     */
    public static Date dateAfterMonths(Date d, int months) {
        Date dd = duplicate(d);
        addMonths(dd, months);
        return dd;
    }

    /**
     * Subtracts a number of months from the date.
     * 
     * @param d
     *            The date.
     * @param months
     *            The number of months.
     */
    public static void subtractMonths(Date d, int months) {
        d.setMonth(d.getMonth() - months);
    }

    /**
     * Gets the date before a number of months.
     * 
     * @param d
     *            The date.
     * @param months
     *            The number of months.
     * @return The new date.
     */
    public static Date dateBeforeMonths(Date d, int months) {
        Date dd = duplicate(d);
        subtractMonths(dd, months);
        return dd;
    }

    /**
     * Adds a number of years to the date.
     * 
     * @param d
     *            The date.
     * @param years
     *            The number of years.
     */
    public static void addYears(Date d, int years) {
        d.setYear(d.getYear() + years);
    }

    /**
     * Gets the date after a number of years.
     * 
     * @param d
     *            The date.
     * @param years
     *            The number of years.
     * @return The new date.
     */
    public static Date dateAfterYears(Date d, int years) {
        Date dd = duplicate(d);
        addYears(dd, years);
        return dd;
    }

    /**
     * Subtracts a number of years from the date.
     * 
     * @param d
     *            The date.
     * @param years
     *            The number of years.
     */
    public static void subtractYears(Date d, int years) {
        d.setYear(d.getYear() - years);
    }

    /**
     * Gets the date before a number of years.
     * 
     * @param d
     *            The date.
     * @param years
     *            The number of years.
     * @return The new date.
     */
    public static Date dateBeforeYears(Date d, int years) {
        Date dd = duplicate(d);
        subtractYears(dd, years);
        return dd;
    }

    /**
     * Creates a new instance with the same time as date.
     * 
     * @param date
     *            The date.
     * @return A duplicated date.
     */
    public static Date duplicate(Date date) {
        if (date == null) {
            return null;
        }
        // The copy shares only the millisecond value, so later changes to one Date do not affect
        // the other.
        Date newDate = new Date();
        newDate.setTime(date.getTime());
        return newDate;
    }

    /**
     * Gets the date for the first day of the month (d). Day, hours, minute and
     * second are all reset.
     * 
     * @param d
     *            The date.
     * @return The first day of the month.
     */
    public static Date firstDayOfMonth(Date d) {
        // The three-argument constructor uses local time and sets hours, minutes and seconds to
        // zero.
        return new Date(d.getYear(), d.getMonth(), 1);
    }

    /**
     * Gets the date for the last day of the month (d). Hours, minute and
     * second are reset.
     * 
     * @param d
     *            The date.
     * @return The last day of the month.
     */
    public static Date lastDayOfMonth(Date d) {
        // The month length is taken from d itself, so February gives 29 in leap years.
        return new Date(d.getYear(), d.getMonth(), numberOfDaysInMonth(d));
    }

    /**
     * Whether two dates are of the same day.
     * 
     * @param d1
     *            a date to compare.
     * @param d2
     *            a date to compare.
     * @return true if the days are same.
     */
    public static boolean sameDate(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return true;
        } else if (d1 == null || d2 == null) {
            return false;
        }
        // Fields are compared in local time, so the time of day is ignored.
        return d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth()
                && d1.getDate() == d2.getDate();
    }

    /**
     * Whether two dates are of the same month.
     * 
     * @param d1
     *            a date to compare.
     * @param d2
     *            a date to compare.
     * @return true for the same month.
     */
    public static boolean sameMonth(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return true;
        } else if (d1 == null || d2 == null) {
            return false;
        }
        return d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth();
    }

    /**
     * Whether two dates are of the same year.
     * 
     * @param d1
     *            a date to compare.
     * @param d2
     *            a date to compare.
     * @return true for the same year.
     */
    public static boolean sameYear(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return true;
        } else if (d1 == null || d2 == null) {
            return false;
        }
        return d1.getYear() == d2.getYear();
    }

    /**
     * Creates a new Date object without time fields. (Fields are set to 0.)
     * 
     * @param d
     *            The date.
     * @return A new date without time.
     */
    public static Date dayNoTime(Date d) {
        return new Date(d.getYear(), d.getMonth(), d.getDate());
    }

}
