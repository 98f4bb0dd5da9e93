/*
 * Interface through which a preference registers its open dialog with the activity and unregisters
 * it again. BaseSettingsActivity implements it and calls onActivityDestroy on every registered
 * preference when it is destroyed.
 */
package ru.pelraro.fragments.settings;

import android.preference.PreferenceManager;

/**
 * Activity that keeps track of preferences with an open dialog, so that it can close those
 * dialogs when it is destroyed.
 */
public interface PreferenceDialogHost {

    void registerPreference(PreferenceManager.OnActivityDestroyListener preference);

    void unregisterPreference(PreferenceManager.OnActivityDestroyListener preference);
}
