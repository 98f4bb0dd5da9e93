/*
 * Stores the last push availability as a single boolean in a private preferences file named after
 * the package. DefaultPushUpdater uses it to decide whether to repeat an alert.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushAvailabilityHistory implements DefaultPushUpdater.PushHistory {

    private static final String KEY_AVAILABLE = "available";

    private final SharedPreferences mPreferences;

    public PushAvailabilityHistory(Context context) {
        mPreferences = context.getSharedPreferences(context.getPackageName() + ".push_availability", Context.MODE_PRIVATE);
    }

    @Override
    public boolean hasRecord() {
        return mPreferences.contains(KEY_AVAILABLE);
    }

    @Override
    public boolean wasAvailableLastTime() {
        // Returns false both when false is stored and when nothing is stored, so hasRecord is
        // needed to tell the two apart.
        return mPreferences.getBoolean(KEY_AVAILABLE, false);
    }

    @Override
    public void storeCurrentState(boolean available) {
        mPreferences.edit().putBoolean(KEY_AVAILABLE, available).apply();
    }
}
