/*
 * Holds one lazily built set of SimpleDateFormat objects behind a static singleton, and every
 * format method locks that instance because SimpleDateFormat is not thread-safe. All the formats
 * share the static timeZone, which the first create call takes from the JVM default and keeps
 * until resetTimeZone clears it. After a time zone change, call resetTimeZone and then
 * resetFormats, so that the next getInstance builds new formats with the fresh zone.
 */
package ru.pelraro.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the message list, the message header, the printed page and the reply and forward
 * headers. The formats keep the time zone and locale of their creation until
 * resetTimeZone/resetFormats (called on a time zone change).
 */
public class DateFormatHelper {

    private static DateFormatHelper instance;
    /**
     * Read and written only in create and resetTimeZone. create runs from the field initialisers
     * inside the synchronized getInstance, so both hold the class lock.
     */
    private static TimeZone timeZone;

    /**
     * Each field initialiser calls create, so the formats are built in declaration order, and the
     * first one fixes timeZone for the rest.
     */
    private final SimpleDateFormat dayMonth = create("d MMM");
    private final SimpleDateFormat dayMonthYear = create("dd.MM.yy");
    private final SimpleDateFormat longDate = create("d MMMM yyyy");
    private final SimpleDateFormat fullDate = create("EEEE, d MMMM yyyy");
    private final SimpleDateFormat quoteDate = create("dd.MM.yyyy HH:mm");
    private final SimpleDateFormat time24 = create("HH:mm");
    private final SimpleDateFormat time12 = create("h:mm a");

    public static synchronized DateFormatHelper getInstance() {
        if (instance == null) {
            instance = new DateFormatHelper();
        }
        return instance;
    }

    public static synchronized void resetTimeZone() {
        // Passing null makes TimeZone.getDefault work out the zone from the system again on its
        // next call.
        TimeZone.setDefault(null);
        timeZone = null;
    }

    public static synchronized void resetFormats() {
        // Callers that already hold the old instance keep using it, with its old zone and locale.
        instance = null;
    }

    private static SimpleDateFormat create(String pattern) {
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        // The locale is taken once per format, so a later language change also needs resetFormats.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * Message list: the time for today, day and month for this year, the short date before.
     */
    public synchronized String format(long millis, Context context) {
        // Both calendars use the formats' zone, so "today" matches the zone the text is printed
        // in. Example: a message from an earlier year gives "05.03.22", one from another day this
        // year gives "5 Mar", and one from today gives only the time. A date in a later year also
        // takes the year branch.
        Calendar now = Calendar.getInstance(dayMonth.getTimeZone());
        Calendar date = Calendar.getInstance(dayMonth.getTimeZone());
        date.setTimeInMillis(millis);
        if (date.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            return dayMonthYear.format(new Date(millis));
        }
        if (date.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            return dayMonth.format(new Date(millis));
        }
        return time(millis, context);
    }

    /**
     * Message header: day, month, year and time.
     */
    public synchronized String formatDate(long millis, Context context) {
        return longDate.format(new Date(millis)) + ", " + time(millis, context);
    }

    /**
     * Printed message: weekday, day, month, year and time.
     */
    public synchronized String formatFullDate(long millis, Context context) {
        return fullDate.format(new Date(millis)) + ", " + time(millis, context);
    }

    /**
     * Reply and forward headers, which are part of the sent text: one fixed numeric form.
     */
    public static String formatDate(long millis) {
        DateFormatHelper helper = getInstance();
        // Locks the same instance as the synchronized instance methods, so two callers in this
        // class never use quoteDate at the same time.
        synchronized (helper) {
            return helper.quoteDate.format(new Date(millis));
        }
    }

    private String time(long millis, Context context) {
        // The system 12/24-hour setting is read on every call, so a change there needs no reset.
        return (android.text.format.DateFormat.is24HourFormat(context) ? time24 : time12).format(new Date(millis));
    }
}
