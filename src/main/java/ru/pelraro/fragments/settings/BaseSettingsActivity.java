/*
 * PreferenceActivity base that applies the stored orientation on start and listens for preference
 * changes only while resumed. It also closes the dialogs of registered preferences when it is
 * destroyed. Most of the file is static accessors that read one key each from the default
 * SharedPreferences, with a fixed default, and any part of the app can call them with just a
 * Context. A few values are constants rather than settings, and a few methods remove keys: the
 * per-account keys, or the old push window keys.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.pelraro.Distributors;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

/**
 * Base of the settings screens, and the one place that reads the stored settings for the rest
 * of the app (all from the default SharedPreferences).
 */
@Log.LogConfig(level = Log.Level.D, tag = "BaseSettingsActivity")
public abstract class BaseSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, PreferenceDialogHost {

    private static final Log LOG = Log.forClass(BaseSettingsActivity.class);

    /**
     * Stored by constant name under "prefs_key_prefetch_attach", so renaming a constant breaks
     * values already saved.
     */
    public enum PrefetchAttach {
        NEVER, WIFI, ALWAYS
    }

    /**
     * Lock-screen visibility of mail notifications: private as soon as the sender or the subject
     * is to be hidden.
     */
    public enum NotificationVisibility {
        /**
         * getVisibility hands out the matching Notification visibility constant.
         */
        PUBLIC(Notification.VISIBILITY_PUBLIC), PRIVATE(Notification.VISIBILITY_PRIVATE);

        private final int visibility;

        NotificationVisibility(int visibility) {
            this.visibility = visibility;
        }

        public int getVisibility() {
            return visibility;
        }
    }

    private static final String DEFAULT_PUSH_SOUND = "notification";
    /**
     * getMessagesPerPage returns this value as is; no key is read.
     */
    private static final int DEFAULT_MESSAGES_PER_PAGE = 60;
    /**
     * Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
     */
    private static final long RATE_DIALOG_DELAY = 2 * 24 * 60 * 60 * 1000L;

    /**
     * Preferences whose dialogs must be closed in onDestroy; registerPreference keeps duplicates
     * out, so each one is told only once.
     */
    private final List<PreferenceManager.OnActivityDestroyListener> dialogPreferences =
            new ArrayList<PreferenceManager.OnActivityDestroyListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change to "screen_rotation" takes effect when the user comes
        // back to the screen.
        setRequestedOrientation(getScreenOrientation(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached only between onResume and onPause, so changes made while the
        // screen is paused are not delivered to it.
        getPrefs(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // The loop walks a copy because onActivityDestroy may call unregisterPreference, and that
        // would change the list during the iteration.
        for (PreferenceManager.OnActivityDestroyListener preference
                : new ArrayList<PreferenceManager.OnActivityDestroyListener>(dialogPreferences)) {
            preference.onActivityDestroy();
        }
        dialogPreferences.clear();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void registerPreference(PreferenceManager.OnActivityDestroyListener preference) {
        if (!dialogPreferences.contains(preference)) {
            dialogPreferences.add(preference);
        }
    }

    @Override
    public void unregisterPreference(PreferenceManager.OnActivityDestroyListener preference) {
        dialogPreferences.remove(preference);
    }

    // Screens

    protected void initGeneralSettings() {
    }

    protected void initNotificationSettings() {
    }

    protected void initSyncSettings() {
    }

    protected void initSecuritySettings() {
    }

    protected void initAboutSettings() {
    }

    protected void initPreferences() {
    }

    protected void setupListeners() {
    }

    /**
     * The push screen is disabled while push is switched off.
     */
    protected boolean shouldPrepareScreen() {
        // True only on a screen that contains the "push" preference.
        return findPreference("push") != null;
    }

    protected void prepareScreen(Preference screen) {
        screen.setEnabled(isPushEnabled(this));
    }

    public static CharSequence getPushSummary(boolean enabled, Context context) {
        return getStateSummary(enabled, context);
    }

    public static CharSequence getStateSummary(boolean enabled, Context context) {
        return context.getString(enabled ? R.string.mapp_settings_enable : R.string.mapp_settings_disable);
    }

    /**
     * "All day", or the window "from - to" read from the two time preferences.
     */
    public static CharSequence getBorderSummary(SharedPreferences prefs, Context context) {
        // The key defaults to true, so a window that was never set reads as all day.
        if (prefs.getBoolean("push_border_all_time", true)) {
            return context.getString(R.string.settings_push_all_day);
        }
        // Both ends go through timeOfToday; with unset keys (0), both read 00:00.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return context.getString(R.string.settings_push_time_range,
                format.format(timeOfToday(prefs.getLong("push_border_from", 0L))),
                format.format(timeOfToday(prefs.getLong("push_border_to", 0L))));
    }

    public static String getPushSound(Context context) {
        return getPrefs(context).getString("push_sound", DEFAULT_PUSH_SOUND);
    }

    public static void onNoNetwork(Context context) {
        showNetworkError(context);
    }

    public static void onPushNotRegistered(Context context) {
        Toast.makeText(context, R.string.settings_push_not_registered, Toast.LENGTH_LONG).show();
    }

    public static void showNetworkError(Context context) {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
    }

    public static void showLoginRequired(Context context) {
        Toast.makeText(context, R.string.settings_login_required, Toast.LENGTH_LONG).show();
    }

    // Appearance

    public static boolean isAvatarsEnabled(Context context) {
        // The default comes from a boolean resource, so it can differ by resource qualifier.
        return getPrefs(context).getBoolean("prefs_key_appearance_avatar",
                context.getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value));
    }

    public static boolean isShowAvatars(Context context) {
        return isAvatarsEnabled(context);
    }

    public static boolean isSnippetsEnabled(Context context) {
        return getPrefs(context).getBoolean("prefs_key_appearance_snippets", true);
    }

    /**
     * Rows with snippets are two lines high and show the large avatar.
     */
    public static boolean isLargeAvatarsEnabled(Context context) {
        return isAvatarsEnabled(context) && isSnippetsEnabled(context);
    }

    public static void saveSnippetLimit(Context context, int limit) {
        // commit writes to disk before it returns; its success result is not checked.
        getPrefs(context).edit().putInt("snippet_limit", limit).commit();
    }

    public static float getScaleFactor(Context context) {
        // For example, an xhdpi screen gives 2.0, so 24 dp become 48 px.
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getAnimationDuration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Portrait only, unless rotation is allowed (the default).
     */
    public static int getScreenOrientation(Context context) {
        // Rotation is allowed unless "screen_rotation" has been saved as false.
        return getPrefs(context).getBoolean("screen_rotation", true)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Android 4.3 draws these screens wrongly with hardware layers; the view is drawn in software
     * there.
     */
    public static void applyApi18Workaround(Activity activity, View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static String getPartnerBuild(Context context) {
        return Distributors.getDistributor(context).toString();
    }

    // Push notifications

    public static boolean isPushEnabled(Context context) {
        return getPrefs(context).getBoolean("push", true);
    }

    public static boolean getNotificationSettings(Context context) {
        return isPushEnabled(context);
    }

    public static boolean isPushAllDay(Context context) {
        return getPrefs(context).getBoolean("push_border_all_time", true);
    }

    public static long getPushStartTime(Context context) {
        // Today's date with the stored hour and minute, in milliseconds; with an unset key, this
        // is today at 00:00.
        return timeOfToday(getPrefs(context).getLong("push_border_from", 0L));
    }

    public static long getPushEndTime(Context context) {
        return timeOfToday(getPrefs(context).getLong("push_border_to", 0L));
    }

    /**
     * The window as "HH:mm-HH:mm", the form the old push time preference had.
     */
    public static String getTimeRange(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // For example, from 0x0800 and to 0x1600 give "08:00-22:00".
        return format.format(getPushStartTime(context)) + "-" + format.format(getPushEndTime(context));
    }

    /**
     * A time preference holds the hour and minute as TimePreference.encodeTime made them.
     */
    private static long timeOfToday(long encodedTime) {
        // The calendar starts at now in the default time zone. Only the hour, minute, second and
        // millisecond are replaced, so the date stays today. For example, 0x0E1E has 0x0E = 14 in
        // bits 8–15 and 0x1E = 30 in the low byte, which gives 14:30:00.000. Bits above 15 are
        // ignored.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, (int) ((encodedTime & 0xFF00) >> 8));
        calendar.set(Calendar.MINUTE, (int) (encodedTime & 0xFF));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isSenderHidden(Context context) {
        return getPrefs(context).getBoolean("push_privacy_sender", false);
    }

    public static boolean isSubjectHidden(Context context) {
        return getPrefs(context).getBoolean("push_privacy_subject", false);
    }

    public static boolean isVibrateEnabled(Context context) {
        return getPrefs(context).getBoolean("push_vibration", true);
    }

    public static NotificationVisibility getNotificationVisibility(Context context) {
        // Hiding either the sender or the subject is enough to make the visibility PRIVATE.
        return isSenderHidden(context) || isSubjectHidden(context)
                ? NotificationVisibility.PRIVATE : NotificationVisibility.PUBLIC;
    }

    public static String getNotificationSound(Context context) {
        return getPushSound(context);
    }

    public static boolean isFolderFilterEnabled(Context context) {
        return getPrefs(context).getBoolean("push_filtration_folder_screen", false);
    }

    public static boolean isSocialNetFilterEnabled(Context context) {
        return getPrefs(context).getBoolean("push_filtration_social_screen", false);
    }

    public static boolean isSocialServiceFilterEnabled(Context context) {
        return getPrefs(context).getBoolean("push_filtration_coupon_screen", false);
    }

    public static Set<String> getExcludedSocialNetworks(Context context) {
        // With nothing stored, this returns the immutable empty set from Collections, so callers
        // cannot add to it.
        return getPrefs(context).getStringSet("push_filtration_social_set", Collections.<String>emptySet());
    }

    public static Set<String> getExcludedSocialServices(Context context) {
        return getPrefs(context).getStringSet("push_filtration_coupon_set", Collections.<String>emptySet());
    }

    public static long getCheckInterval(Context context) {
        // A fixed day, whatever the context.
        return AlarmManager.INTERVAL_DAY;
    }

    // Mail

    public static PrefetchAttach getPrefetchAttach(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no constant; an unset
        // key gives NEVER.
        return PrefetchAttach.valueOf(getPrefs(context).getString("prefs_key_prefetch_attach", PrefetchAttach.NEVER.name()));
    }

    public static int getMessagesPerPage(Context context) {
        return DEFAULT_MESSAGES_PER_PAGE;
    }

    /**
     * A Google account with an archive (All Mail) folder archives mail instead of deleting it,
     * except inside that folder, unless the mail comes from several folders (anyFolder).
     */
    public static boolean isArchiveInsteadOfDelete(Context context, String login, long folderId,
                                                   boolean hasArchiveFolder, boolean anyFolder) {
        // getUserData returns null when the account has no "type" data, and "OAUTH".equals(null)
        // is false. For example, an OAUTH account with an archive folder, in the All Mail folder
        // with anyFolder false, gives false; with anyFolder true, it gives true.
        String type = AccountManager.get(context).getUserData(new Account(login, "com.my.mail"), "type");
        // "type" holds the name of the account's Authenticator.Type.
        return "OAUTH".equals(type) && hasArchiveFolder
                && (anyFolder || !MailBoxFolder.isAllMail(folderId));
    }

    /**
     * Whether to ask before marking mail as spam; the confirm dialog stores false here when the
     * user ticks "don't show again".
     */
    public static boolean isMarkSpamConfirmEnabled(Context context) {
        return getPrefs(context).getBoolean("dialog_mark_spam", true);
    }

    /**
     * Whether to ask before moving mail to the bin.
     */
    public static boolean isMoveToBinConfirmEnabled(Context context) {
        return getPrefs(context).getBoolean("dialog_move_to_bin", true);
    }

    /**
     * Whether the own address goes into the blind copy of new mail.
     */
    public static boolean isBccSelfEnabled(Context context) {
        return getPrefs(context).getBoolean("bcc", false);
    }

    /**
     * The general signature.
     */
    public static String getGeneralSubscript(Context context) {
        // A saved empty string counts as a signature; only a missing key falls back to the
        // resource default.
        return getPrefs(context).getString("subscript", context.getString(R.string.default_subscript));
    }

    /**
     * The signature of one account; until it is set, the general one.
     */
    public static String getSubscriptForLogin(Context context, String login) {
        // Fallback chain: the account's own key, then the general signature, then the resource
        // default.
        return getPrefs(context).getString("subscript-prefix-" + login, getGeneralSubscript(context));
    }

    /**
     * Drops the settings kept for one account: its signature and its push folder filter.
     */
    public static void clearAccountPreferences(Context context, String login) {
        // All three removals go into one edit and are written by a single commit.
        getPrefs(context).edit()
                .remove("subscript-prefix-" + login)
                .remove("push_filtration_folder_set_" + login)
                .remove("push_filtration_folder_set_" + login + "_reserved")
                .commit();
    }

    // Other

    public static boolean isSyncContactsEnabled(Context context) {
        return getPrefs(context).getBoolean("addressbook_sync",
                context.getResources().getBoolean(R.bool.prefs_addressbook_sync));
    }

    public static boolean isDebugLoggingEnabled(Context context) {
        return getPrefs(context).getBoolean("debug_logging", false);
    }

    public static boolean isPromoAllowed(Context context) {
        return getPrefs(context).getBoolean("promo_allowed", true);
    }

    public static long getRateDialogDelay(Context context) {
        return RATE_DIALOG_DELAY;
    }

    /**
     * Before API 11 the push window was kept under push_border_start / push_border_end; once it
     * has been moved to push_border_from / push_border_to the old keys go.
     */
    public static void consolidatePreferencesGB(Context context) {
        // The three consolidate methods cover disjoint SDK ranges (below 11, 11 to 13, 14 and up),
        // so on any device exactly one of them removes the keys.
        if (Build.VERSION.SDK_INT < 11) {
            removeOldBorderKeys(context);
        }
    }

    public static void consolidatePreferencesHC(Context context) {
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) {
            removeOldBorderKeys(context);
        }
    }

    public static void consolidatePreferencesICS(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            removeOldBorderKeys(context);
        }
    }

    private static void removeOldBorderKeys(Context context) {
        getPrefs(context).edit().remove("push_border_start").remove("push_border_end").commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every accessor and the change listener use this one default preferences file, so a value
        // written by one is seen by all.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
