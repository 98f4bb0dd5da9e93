/*
 * Checks the list date formats and the reaction to a time zone change. Before each test the
 * default locale is set to US, the system 24-hour setting to "24" and the zone to UTC; after it
 * the saved zone and locale are put back, since both are process-wide and would leak into later
 * tests. A zone change sets the user.timezone property, sends the system broadcast so the app's
 * receiver hears it, and runs the main looper until idle before any assertion reads a date.
 */
package ru.pelraro.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.start.ShadowAppApplication;

/**
 * Dates of the message list: time for today, day and month for this year, short date before; and
 * the list follows a time zone change that the system announces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAppApplication.class)
public class DateFormatHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String savedZone;
    private Locale savedLocale;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault().getID();
        savedLocale = Locale.getDefault();
        // Locale.US gives the English month abbreviations such as "Jan", and the 24-hour setting
        // keeps today's time as "00:05" rather than a 12-hour form.
        Locale.setDefault(Locale.US);
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        changeZone("UTC");
    }

    @After
    public void tearDown() {
        changeZone(savedZone);
        Locale.setDefault(savedLocale);
    }

    private void changeZone(String zone) {
        System.setProperty("user.timezone", zone);
        // The system tells the apps; the manifest's receiver hears it.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Without idling the main looper the broadcast would still be queued, and the receiver
        // would not have run by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, so the result is an exact minute; month is
        // zero-based as in Calendar.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void listDateDependsOnAge() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = now.get(Calendar.YEAR);
        // Today at 00:05 UTC, which counts as today and must show only the time.
        long today = utc(year, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 5);
        assertEquals("00:05", DateFormatHelper.getInstance().format(today, context));
        // A date in January of the current year that is not today: on 1 January day 2 is used,
        // otherwise day 1, giving for instance "1 Jan".
        int otherDay = now.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1;
        assertEquals(otherDay + " Jan", DateFormatHelper.getInstance().format(utc(year, Calendar.JANUARY, otherDay, 0, 0), context));
        // A date in an earlier year falls to the short form, day.month.two-digit year: 9 March
        // 2021 gives "09.03.21".
        assertEquals("09.03.21", DateFormatHelper.getInstance().format(utc(2021, Calendar.MARCH, 9, 12, 0), context));
    }

    @Test
    public void timeZoneChangeMovesTheShownTime() {
        long noon = utc(2021, Calendar.MARCH, 9, 12, 0);
        assertEquals("09.03.2021 12:00", DateFormatHelper.formatDate(noon));
        changeZone("Asia/Tokyo");
        // Tokyo is UTC+9 with no summer time, so the same instant, 12:00 UTC, must now read 21:00.
        assertEquals("09.03.2021 21:00", DateFormatHelper.formatDate(noon));
    }
}
