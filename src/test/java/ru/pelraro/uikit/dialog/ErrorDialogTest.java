/*
 * Builds an alert through the kit's ErrorDialog builder with a zero title and negative-button id
 * next to real message and positive-button ids, shows it, and checks through Robolectric's shadow
 * that the title is empty, the message and positive button carry their strings, and the negative
 * button is hidden.
 */
package ru.pelraro.uikit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The kit's alert builder takes a resource id of 0 (an unset argument, as AuthDialogFactory's
 * title) as "none" instead of failing on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void zeroIdMeansNoTitleNoButton() {
        AlertDialog dialog = (AlertDialog) new ErrorDialog.AlertDialogBuilder(context)
                .setTitle(0)
                .setMessage(R.string.error)
                .setNegativeButton(0, null)
                .setPositiveButton(R.string.ok, null)
                .create().getDialog();
        // The dialog is shown first because AlertDialog creates its buttons only once it is built,
        // and getButton would give null before that.
        dialog.show();

        ShadowAlertDialog shadow = shadowOf(dialog);
        // String.valueOf turns a null title into "null", so this assertion needs an empty title,
        // not a missing one.
        assertEquals("", String.valueOf(shadow.getTitle()));
        assertEquals(context.getString(R.string.error), String.valueOf(shadow.getMessage()));
        assertEquals(context.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // GONE, not merely blank text, is required for the button set with id 0.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
