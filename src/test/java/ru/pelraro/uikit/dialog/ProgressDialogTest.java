/*
 * Checks the kit's progress dialogs by searching their window for visible text. One test feeds
 * byte counts to the file-sending subclass and expects them rendered as sizes next to the file
 * name; the other changes message, mode and button on a dialog that is already shown and expects a
 * click on the new button to reach its listener and close the dialog.
 */
package ru.pelraro.uikit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.widget.FileSendingProgressDialog;

/**
 * The progress dialog shows the progress number its subclass formats, and takes changes made
 * while it is shown (as the registration screens do with their retry button).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for a visible text view whose text equals the given string exactly; only
     * the view's own visibility is checked, not its parents'. Returns null when nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sendingProgressReadsAsSentSize() {
        FileSendingProgressDialog dialog = new FileSendingProgressDialog(context, "Sending", "report.pdf");
        // The maximum is 8 MB, 8388608 bytes, so both progress values below lie inside the range.
        dialog.setMax(8 * 1024 * 1024);
        dialog.show();
        // 1536 / 1024 = 1.5, so the sent amount must read "1.5 KB".
        dialog.setProgress(1536);
        View root = dialog.getDialog().getWindow().getDecorView();
        assertNotNull(findText(root, "1.5 KB"));
        // 3 * 1024 * 1024 = 3145728 bytes, shown as "3 MB" with no decimal, and the same decor
        // view must now show the new text.
        dialog.setProgress(3 * 1024 * 1024);
        assertNotNull(findText(root, "3 MB"));
        assertNotNull(findText(root, "report.pdf"));
    }

    @Test
    public void buttonAddedWhileShownReportsAndCloses() {
        // A one-element array lets the anonymous listener record which button was pressed; 0 stays
        // there if the listener never runs.
        final int[] clicked = {0};
        ProgressDialog dialog = ProgressDialog.create(context, null, "Checking");
        dialog.show();
        // All three changes happen after show, which is what the test is about: the shown dialog
        // has to pick them up.
        dialog.setMessageText("Failed");
        dialog.setIndeterminateMode(false);
        dialog.setDialogButton(DialogInterface.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                clicked[0] = which;
            }
        });
        View root = dialog.getDialog().getWindow().getDecorView();
        assertNotNull(findText(root, "Failed"));

        // Throws a NullPointerException, failing the test, if no visible "Retry" text exists.
        findText(root, "Retry").performClick();

        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        // The dialog must be closed after the click, not only have called the listener.
        assertFalse(dialog.isShowing());
    }
}
