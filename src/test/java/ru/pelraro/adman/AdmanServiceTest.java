/*
 * Checks that AdmanService.isSendable accepts a statistic event whose timestamp is the current
 * millisecond.
 */
package ru.pelraro.adman;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.adman.entities.StatisticEvent;

/**
 * The ad statistics' send rule: an event that is sent right where it is saved (a banner's show or click) still
 * goes to the server when no millisecond has passed since it was made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdmanServiceTest {

    @Test
    public void aStatisticMadeThisMillisecondIsSent() {
        AdmanService service = new AdmanService();
        long made;
        boolean sent;
        // Repeated until the clock did not tick between taking the timestamp and finishing the
        // check, so the event was exactly 0 ms old when judged; only the last attempt's result is
        // asserted.
        do {
            made = System.currentTimeMillis();
            sent = service.isSendable(new StatisticEvent(0, "http://localhost/show", made, 0));
        } while (System.currentTimeMillis() != made);
        assertTrue(sent);
    }
}
