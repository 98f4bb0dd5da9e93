/*
 * Subclass of the Android EditTextPreference that routes getText through getSubscript. The
 * framework fills the dialog's text field from getText, so an override of getSubscript decides
 * what the dialog opens with.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;

/**
 * Text preference whose edit dialog opens on the value given by getSubscript, so a subclass can
 * offer a default for a value that was never saved.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    public EditTextPreference(Context context) {
        super(context);
    }

    /**
     * The text the preference holds: the saved value here.
     */
    public String getSubscript() {
        return super.getText();
    }

    @Override
    public String getText() {
        return getSubscript();
    }
}
