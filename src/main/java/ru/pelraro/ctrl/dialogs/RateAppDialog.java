/*
 * Asks the user to rate the app. It shows either on request or automatically once the launch-count
 * and elapsed-time rules kept in the "apprater" preferences are met. onCreate counts each creation
 * as a launch, adjusts the stored start time, decides whether to show and records a showing; when
 * it does not show, the fragment dismisses itself. A RateTracker logs the view and every button to
 * Flurry under manual or automatic event names. Yes opens the store page, no starts a feedback
 * activity, and resetRateState restarts the launch count and enables the after-update rule.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.Flurry;

public class RateAppDialog extends DialogFragment {

    private RateTracker tracker;

    public static RateAppDialog newInstance(boolean isManualLaunch) {
        RateAppDialog dialog = new RateAppDialog();
        dialog.setArguments(createArguments(isManualLaunch));
        return dialog;
    }

    protected static Bundle createArguments(boolean isManualLaunch) {
        Bundle b = new Bundle();
        b.putInt("extra_message", R.string.rate_dialog_message);
        b.putInt("extra_title", R.string.rate_dialog_title);
        b.putBoolean("extra_manual_launch", isManualLaunch);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is created first because onCreateDialog and onCancel use it. The choice
        // depends on the manual-launch argument.
        createTracker();
        SharedPreferences prefs = getActivity().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Every creation counts as a launch, even when the dialog ends up hidden.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long platform_independent_date_firstlaunch = prefs.getLong("platform_independent_date_firstlaunch", 0);
        // The start time is kept in SystemClock.elapsedRealtime units, which count from boot. When
        // the stored value is larger than the current uptime, it is reduced by that uptime and
        // written back. Example: a stored 5,000,000 ms with uptime 1,000,000 ms becomes 4,000,000.
        if (platform_independent_date_firstlaunch > SystemClock.elapsedRealtime()) {
            platform_independent_date_firstlaunch -= SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", platform_independent_date_firstlaunch);
        }
        // A zero value, as on the first run, starts the timer at the current uptime.
        if (platform_independent_date_firstlaunch == 0) {
            platform_independent_date_firstlaunch = SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", platform_independent_date_firstlaunch);
        }
        //Если диалог действительно нужно показать, то ставим флаг в false,
        //чтобы след таймаут отсчитывался сначала
        if (shouldShowRateDialog(prefs, platform_independent_date_firstlaunch, launchCount)) {
            // Besides restarting the timer, a showing marks the dialog seen, clears the
            // after-update flag and stores whether this launch was manual. A stored manual flag
            // blocks later automatic showings until resetRateState clears it.
            setShowsDialog(true);
            platform_independent_date_firstlaunch = SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", platform_independent_date_firstlaunch);
            editor.putBoolean("saw_rate_dialog", true);
            editor.putBoolean("show_dialog_after_update", false);
            editor.putBoolean("manual_launch ", getArguments().getBoolean("extra_manual_launch"));
        } else {
            setShowsDialog(false);
            // When the dialog is not shown, the fragment still has to go, so it dismisses itself
            // at once, allowing state loss.
            dismissAllowingStateLoss();
        }
        // commit writes every change from this method synchronously, in one batch.
        editor.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is logged only on first creation, not when the dialog is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            tracker.onShown();
        }
        return new ErrorDialog.AlertDialogBuilder(getActivity())
                .setMessage(getArguments().getInt("extra_message"))
                .setTitle(getArguments().getInt("extra_title"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.onYes();
                        openStore();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.onNo();
                        sendFeedback();
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.onLater();
                    }
                })
                .create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch is logged the same way as the "later" button.
        tracker.onLater();
        super.onCancel(dialog);
    }

    private void createTracker() {
        if (getArguments().getBoolean("extra_manual_launch")) {
            tracker = new ManualRateTracker();
        } else {
            tracker = new AutoRateTracker();
        }
    }

    private void sendFeedback() {
        // The intent action comes from a string resource, and no data is attached.
        startActivity(new Intent(getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean shouldShowRateDialog(SharedPreferences prefs, long platform_independent_date_firstlaunch, long launchCount) {
        // A manual request always shows, skipping the launch and time rules.
        if (getArguments().getBoolean("extra_manual_launch")) {
            return true;
        }
        // An automatic showing needs at least 30 launches and no stored manual flag. Example: the
        // 29th launch returns false, and the 30th goes on to the checks below.
        if (isManualLaunch(prefs) || launchCount < 30) {
            return false;
        }
        // 15552000000 ms is 180 days (180 × 86,400,000 ms). Example: with a start time of 1,000
        // ms, the time rule passes once uptime reaches 15,552,001,000 ms. The after-update rule
        // instead uses the delay returned by BaseSettingsActivity.getRateDialogDelay.
        boolean showDialog = false;
        final boolean sawDialog = wasRateDialogSeen(prefs);
        final boolean showAfterUpdate = showDialogAfterUpdate(prefs);
        //показываем, если диалог ещё не показывали или прошло 180 дней,
        //или нужно показать после обновления и прошёл интервал из настроек
        if (!sawDialog || SystemClock.elapsedRealtime() >= 15552000000L + platform_independent_date_firstlaunch
                || (showAfterUpdate && SystemClock.elapsedRealtime() >= BaseSettingsActivity.getRateDialogDelay(getActivity().getApplicationContext())
                + platform_independent_date_firstlaunch)) {
            showDialog = true;
        }
        return showDialog;
    }

    private boolean wasRateDialogSeen(SharedPreferences prefs) {
        return prefs.getBoolean("saw_rate_dialog", false);
    }

    private boolean showDialogAfterUpdate(SharedPreferences prefs) {
        return prefs.getBoolean("show_dialog_after_update", false);
    }

    private boolean isManualLaunch(SharedPreferences prefs) {
        // The key includes a trailing space. onCreate and resetRateState use the same text, so all
        // three places must change together.
        return prefs.getBoolean("manual_launch ", false);
    }

    private void openStore() {
        final String appPackageName = getString(R.string.package_name);
        // The market scheme is tried first, and queryIntentActivities reports whether any
        // installed app handles it.
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        boolean marketFound = getActivity().getPackageManager()
                .queryIntentActivities(marketIntent, 0).size() > 0;
        if (marketFound) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } else { // no app can open market links
            // When no app handles it, the web page is offered through a chooser restricted to
            // browsable handlers.
            Intent marketWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id="
                            + appPackageName));
            marketWebIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            final Intent chooser = Intent.createChooser(marketWebIntent,
                    "Choose");
            startActivity(chooser);
        }
    }

    /**
     * saw_rate_dialog and the start time are left untouched. After 30 more launches, the
     * after-update rule can show the dialog once its delay has passed since the stored start time.
     */
    public static void resetRateState(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        prefs.putLong("launch_count", 0);
        prefs.putBoolean("show_dialog_after_update", true);
        prefs.putBoolean("manual_launch ", false);
        prefs.commit();
    }

    /**
     * Logging strategy for the four dialog events. createTracker picks one per fragment instance.
     */
    private interface RateTracker {
        void onYes();
        void onNo();
        void onLater();
        void onShown();
    }

    /**
     * Used when the dialog was requested manually; it logs the rate-app events.
     */
    private static class ManualRateTracker implements RateTracker {

        @Override
        public void onYes() {
            Flurry.logRateAppYes();
        }

        @Override
        public void onNo() {
            Flurry.logRateAppNo();
        }

        @Override
        public void onLater() {
            Flurry.logRateAppLater();
        }

        @Override
        public void onShown() {
            Flurry.logRateAppView();
        }
    }

    /**
     * Used for automatic showings; it logs the vote events.
     */
    private static class AutoRateTracker implements RateTracker {

        @Override
        public void onYes() {
            Flurry.logVoteLike();
        }

        @Override
        public void onNo() {
            Flurry.logVoteDislike();
        }

        @Override
        public void onLater() {
            Flurry.logVoteLater();
        }

        @Override
        public void onShown() {
            Flurry.logVoteWindowView();
        }
    }
}
