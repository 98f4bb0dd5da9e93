/*
 * Skeleton for yes/no dialogs. The subclass supplies the title and message resources and handles
 * the two buttons, which are labelled with the app's yes and no strings. The abstract methods are
 * package-private, so only classes in this package can implement them.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.ErrorDialog;

public abstract class ConfirmDialogBase extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ErrorDialog.AlertDialogBuilder db = new ErrorDialog.AlertDialogBuilder(getActivity());
        db.setTitle(getTitleRes());
        db.setMessage(getMessageRes());
        db.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositive();
            }
        });

        db.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegative();
            }
        });
        return db.create().getDialog();
    }

    abstract int getTitleRes();

    abstract int getMessageRes();

    /**
     * Called from the button click; any result delivery is left to the subclass.
     */
    abstract void onPositive();

    abstract void onNegative();
}
