/*
 * Base for dialog fragments that do their work without showing any window, because dialog display
 * is turned off when they are created.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

abstract class HeadlessDialogFragment extends BaseMailDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
    }
}
