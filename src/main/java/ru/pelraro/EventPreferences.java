/*
 * Stores flags in a caller-supplied SharedPreferences, defaulting to false when absent: one flag
 * per key with a "flyer_event" prefix, plus a single attachment-sent flag. Each setter commits
 * synchronously.
 */
package ru.pelraro;

import android.content.SharedPreferences;

public abstract class EventPreferences {

    private static long lastEventTime = 0;

    public static final void setFlyerEvent(SharedPreferences preferences, String key,
            boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        // No separator is added, so key "Install" is stored as "flyer_eventInstall".
        editor.putBoolean("flyer_event" + key, value);
        editor.commit();
    }

    public static final boolean isFlyerEvent(SharedPreferences preferences, String key) {
        return preferences.getBoolean("flyer_event" + key, false);
    }

    public static final void setAttachmentSent(SharedPreferences preferences, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("attachment_sent", value);
        editor.commit();
    }

    public static boolean isAttachmentSent(SharedPreferences preferences) {
        return preferences.getBoolean("attachment_sent", false);
    }
}
