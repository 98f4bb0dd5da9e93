/*
 * Builds a plain alert with the app name as title, the given text as message and a single OK
 * button that has no listener; nothing is reported back to a caller.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.ErrorDialog;

public class SendErrorDialog extends DialogFragment {

    public static SendErrorDialog newInstance(String text) {
        SendErrorDialog dialog = new SendErrorDialog();

        Bundle args = new Bundle();

        args.putString("message", text);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass dialog is discarded, and the alert built below is returned instead.
        super.onCreateDialog(savedInstanceState);

        return new ErrorDialog.AlertDialogBuilder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.ok, null)
                .create()
                .getDialog();
    }
}
