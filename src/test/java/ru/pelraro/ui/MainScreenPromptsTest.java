/*
 * Covers three prompts the main screen raises on its own, each in its own test with a fresh
 * UserFlow. The first is the edit-mode tutorial after avatars are turned on in settings. The
 * second is the rate dialog, whose negative button leads to feedback, and the third is the sign-up
 * promo, whose positive button leads to registration. The latter two seed state before the app
 * reads it, either the launch counter in preferences or the system clock. They then relaunch the
 * app so the main screen checks again.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.SettingsJobsTest;
import ru.pelraro.fragments.tutorial.EditModeTutorial;
import ru.pelraro.registration.RegistrationActivity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.writemail.FeedbackActivity;

/**
 * What the main screen offers on its own after the real sign-in: the edit-mode tutorial once avatars are on, the
 * rate prompt after the launches it counts, and the sign-up promo a week after the first one.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class MainScreenPromptsTest {

    private final UserFlow user = new UserFlow();

    @Test
    public void turningAvatarsOnShowsTheEditModeTutorialOnce() {
        user.signIn("alice@pelraro.test", "alice-pass");
        SettingsActivity settings = SettingsJobsTest.openSettings(user);
        SettingsJobsTest.tapPreference(user, settings, "prefs_key_appearance_avatar");
        settings.onBackPressed();
        EditModeTutorial tutorial = user.waitForScreen(EditModeTutorial.class);
        // A single down touch inside the tutorial is enough to close it and bring the main screen
        // back.
        tutorial.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        user.waitForScreen(SlideStackActivity.class);
        // With a default of true, a missing key fails too; only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(tutorial).getBoolean("tutorial_edit_menu_key", true));
    }

    @Test
    public void theThirtiethLaunchAsksForARatingAndNoLeadsToFeedback() {
        // a user who has opened the app 28 times before
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 28).commit();
        // The counter is seeded at 28 and committed before sign-in. The sign-in launch must then
        // show no rate dialog, and the relaunch after it must.
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        assertTrue(main.getFragmentManager().findFragmentByTag("RateTheApp") == null);
        relaunch();
        SlideStackActivity again = user.waitForScreen(SlideStackActivity.class);
        // The rate dialog is a framework DialogFragment in the framework fragment manager, unlike
        // the promo, which is looked up in the support one.
        Dialog rate = ((android.app.DialogFragment) again.getFragmentManager().findFragmentByTag("RateTheApp")).getDialog();
        ((AlertDialog) rate).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        user.waitForScreen(FeedbackActivity.class);
    }

    @Test
    public void aWeekAfterTheFirstOfferThePromoLeadsToSignUp() {
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        // On the first sign-in the promo fragment must already be there but not be showing as a
        // dialog.
        assertFalse(promo(main).getShowsDialog());
        // Eight days puts the clock past a week since the first offer.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        relaunch();
        final SlideStackActivity again = user.waitForScreen(SlideStackActivity.class);
        // Polls until the relaunched screen has added the promo and its dialog exists.
        DialogFragment promo = user.waitFor(new Callable<DialogFragment>() {
            public DialogFragment call() {
                return promo(again) != null && promo(again).getDialog() != null ? promo(again) : null;
            }
        });
        ((AlertDialog) promo.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.waitForScreen(RegistrationActivity.class);
    }

    /** Taps the app's icon again and waits the moment the splash takes. */
    private void relaunch() {
        // The main looper's clock is then advanced by a second, running what is posted for that
        // span, so the splash has passed before the caller waits for a screen.
        user.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Null when the screen has no fragment under that tag.
     */
    private static DialogFragment promo(SlideStackActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mycom_register_promo_dialog");
    }
}
