/*
 * Confirmation dialog whose title, message and button labels come from the fragment arguments,
 * either as literal strings or as string resource ids. The positive button reports RESULT_OK and
 * then runs the onConfirmed hook, and the negative button reports a cancelled result. Subclasses
 * can override getTitle and getMessage or combine the create*Args helpers.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.ErrorDialog;

public class ConfirmDialog extends AbstractAccessDialogFragment {


    public static ConfirmDialog newInstance(String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(createTextArgs(title, message));
        return dialog;
    }

    /**
     * Uses resource ids only; passing 0 for a button falls back to the default OK or Cancel label.
     */
    public static ConfirmDialog newInstance(int title, int message, int okButton, int cancelButton) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(createFullArgs(title, message, okButton, cancelButton));
        return dialog;
    }

    protected static Bundle createTextArgs(final String title, final String message) {
        Bundle args = new Bundle();
        args.putString("extra_title", title);
        args.putString("extra_message", message);
        return args;
    }

    /**
     * In resolveText, nonzero ids set here take precedence over strings set with createTextArgs.
     */
    protected static Bundle createResArgs(final int title, final int message) {
        Bundle args = new Bundle();
        args.putInt("extra_title_res", title);
        args.putInt("extra_message_res", message);
        return args;
    }

    protected static Bundle createFullArgs(final int title, final int message, final int okButton, final int cancelButton) {
        Bundle res = createResArgs(title, message);
        res.putInt("extra_ok_res", okButton);
        res.putInt("extra_cancel_res", cancelButton);
        return res;
    }

    protected String getTitle() {
        return resolveText("extra_title", "extra_title_res");
    }

    /**
     * Runs after the positive button has sent RESULT_OK.
     */
    protected void onConfirmed() {
    }

    protected String getMessage() {
        return resolveText("extra_message", "extra_message_res");
    }

    private String resolveText(String extraTextWay, String extraResWay) {
        // A missing or zero resource id falls back to the string argument. For example, with only
        // createTextArgs both ids read as 0 and the literal strings are shown; with no string
        // either, null is returned.
        int textRes = getArguments().getInt(extraResWay);
        return textRes == 0 ? getArguments().getString(extraTextWay) : getString(textRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorDialog.AlertDialogBuilder db = new ErrorDialog.AlertDialogBuilder(getActivity());
        db.setTitle(getTitle());
        db.setMessage(getMessage());

        int okButtonId = getArguments().getInt("extra_ok_res");
        // 0 means no label was given (the getInt default), so the stock OK label is used.
        db.setPositiveButton(okButtonId == 0 ? R.string.ok : okButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendOkResult();
                onConfirmed();
            }
        });

        int cancelButtonId = getArguments().getInt("extra_cancel_res");
        db.setNegativeButton(cancelButtonId == 0 ? R.string.cancel : cancelButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCanceledResult();
            }
        });

        return db.create().getDialog();
    }

}
