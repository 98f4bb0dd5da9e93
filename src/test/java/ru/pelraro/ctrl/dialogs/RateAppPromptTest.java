/*
 * Drives the automatic rate prompt through the apprater shared preferences. Each launch shows a
 * new RateAppDialog and idles the looper. getShowsDialog then tells whether the dialog chose to
 * appear. Starting from 28 stored launches, the test expects the next launch to stay hidden and
 * the one after to show. Answering no must start the feedback action, and a launch soon after must
 * stay hidden.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The automatic rate prompt shows on the 30th launch and not again soon after; "no" asks for
 * feedback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateAppPromptTest {

    /**
     * newInstance(false) is the automatic variant. Executing the pending transactions and idling
     * the looper lets the dialog decide whether to show before getShowsDialog is read.
     */
    private RateAppDialog launch(Activity activity) {
        RateAppDialog dialog = RateAppDialog.newInstance(false);
        dialog.show(activity.getFragmentManager(), "RateTheApp");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsOnThirtiethLaunchAndNoOpensFeedback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // commit writes the count at once, so the first launch below already sees 28 stored
        // launches.
        prefs.edit().putLong("launch_count", 28).commit();

        assertFalse(launch(activity).getShowsDialog());
        RateAppDialog shown = launch(activity);
        assertTrue(shown.getShowsDialog());
        // Showing the dialog records saw_rate_dialog in the same preferences the launch count
        // lives in.
        assertTrue(prefs.getBoolean("saw_rate_dialog", false));

        ((AlertDialog) shown.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity's action is compared with a string resource, so feedback is reached
        // by an intent action and not by a class.
        assertEquals(activity.getString(R.string.action_feedback),
                shadowOf(activity).getNextStartedActivity().getAction());

        // After the prompt was seen and declined, the next launch is expected not to show it
        // again.
        assertFalse(launch(activity).getShowsDialog());
    }
}
