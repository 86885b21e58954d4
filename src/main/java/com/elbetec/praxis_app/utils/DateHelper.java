/*
 * Static helpers that the app's other classes call to turn strings into dates and back and to
 * shift dates by calendar units. Every parse and format builds its own SimpleDateFormat, so no
 * formatter is shared between threads, and the many short overloads all lead into the two full
 * forms.
 */
package com.elbetec.praxis_app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic, parsing and formatting with explicit patterns, locales and time zones.
 * <p>
 * Parsing never throws: text that is null or does not match the pattern gives null, and
 * callers test for that. Formatting a null date gives null. The short forms use the device's
 * default locale and time zone. Calendar arithmetic (days, months, years, clearTime) works in
 * the device's time zone unless one is given.
 */
public final class DateHelper {

    /** Fixed English formatting, independent of the device language (for wire formats). */
    public static final Locale locale_en_US_POSIX = new Locale("en", "US", "POSIX");
    public static final TimeZone timezone_UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone timezone_Berlin = TimeZone.getTimeZone("Europe/Berlin");

    // Names some callers use for the same values.
    public static final Locale API_DATE_FORMAT = locale_en_US_POSIX;
    public static final Locale DEFAULT_LOCALE = locale_en_US_POSIX;
    public static final TimeZone DEFAULT_TIME_ZONE = timezone_UTC;

    private DateHelper() {
    }

    // ---- parsing ---------------------------------------------------------------------------

    public static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) {
        if (text == null || pattern == null) {
            return null;
        }
        // A null locale or zone falls back to the device's, so the full form never fails on them.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        // Non-lenient, so a value such as month 13 or day 32 is rejected instead of rolling into
        // the next year or month.
        format.setLenient(false);
        try {
            // Surrounding spaces are trimmed first; SimpleDateFormat.parse may stop before the end
            // of the text, so extra trailing characters are not rejected.
            return format.parse(text.trim());
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public static Date parse(String text, String pattern, TimeZone timeZone) {
        return parse(text, pattern, Locale.getDefault(), timeZone);
    }

    public static Date parse(String text, String pattern) {
        return parse(text, pattern, Locale.getDefault(), TimeZone.getDefault());
    }

    public static Date parseDate(String text, String pattern) {
        return parse(text, pattern);
    }

    public static Date parseWithZone(String text, String pattern, Locale locale, TimeZone timeZone) {
        return parse(text, pattern, locale, timeZone);
    }

    /** A timestamp string as made by {@link #formatAsTS}: whole seconds since 1970 (UTC). */
    public static Date parseAsTS(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The seconds are multiplied by 1000 as a long: "1700000000" gives 1700000000000 ms.
            return new Date(Long.parseLong(text.trim()) * 1000L);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- formatting ------------------------------------------------------------------------

    public static String format(Date date, String pattern, Locale locale, TimeZone timeZone) {
        if (date == null || pattern == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    public static String format(Date date, String pattern) {
        return format(date, pattern, Locale.getDefault(), TimeZone.getDefault());
    }

    public static String formatDate(Date date, String pattern, Locale locale, TimeZone timeZone) {
        return format(date, pattern, locale, timeZone);
    }

    /** Whole seconds since 1970 as a decimal string, e.g. "1700000000". */
    public static String formatAsTS(Date date) {
        if (date == null) {
            return null;
        }
        // floorDiv rounds down, so a time 1.5 seconds before 1970 gives "-2", not "-1"; positive
        // times simply drop their milliseconds.
        return Long.toString(Math.floorDiv(date.getTime(), 1000L));
    }

    // ---- arithmetic ------------------------------------------------------------------------

    public static Date addSeconds(Date date, int seconds) {
        // The 1000L makes the product a long, so a large seconds value such as 3,000,000 does not
        // overflow an int. A null date throws here, as it does in all the arithmetic helpers.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date addDays(Date date, int days) {
        // Calendar arithmetic keeps the wall-clock time across a daylight-saving change, where
        // adding a fixed number of milliseconds would not.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        // Calendar clamps to the month's last day: one month after a 31st, in a 30-day month,
        // lands on the 30th.
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** {@code to - from} in whole units (truncated toward zero); negative when to is earlier. */
    public static long getDateDiff(Date from, Date to, TimeUnit unit) {
        // Works on raw milliseconds: 36 hours gives 1 day, -36 hours gives -1, and a 23-hour day
        // at a clock change counts as 0 days.
        return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }

    /** Whole days from {@code from} to {@code to}. */
    public static long daysBetween(Date from, Date to) {
        return getDateDiff(from, to, TimeUnit.DAYS);
    }

    /** Midnight at the start of the date's day in the given zone. */
    public static Date clearTime(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date clearTime(Date date) {
        return clearTime(date, TimeZone.getDefault());
    }

    /** The Monday of the date's week (weeks start on Monday), at the same time of day. */
    public static Date nearestMonday(Date date) {
        Calendar c = dateToCalendar(date);
        // Shifts DAY_OF_WEEK so that Monday is 0: Sunday (1) gives (1 - 2 + 7) % 7 = 6 days back,
        // Wednesday (4) gives 2, and Monday stays.
        int daysSinceMonday = (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return c.getTime();
    }

    public static boolean isLastDayOfMonth(Date date) {
        Calendar c = dateToCalendar(date);
        // getActualMaximum follows the month and leap year, giving 28 or 29 in February.
        return c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** A calendar in the device's time zone set to the date. */
    public static Calendar dateToCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = dateToCalendar(date);
        c.add(field, amount);
        return c.getTime();
    }
}
