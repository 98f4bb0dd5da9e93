/*
 * Confirmation dialog for cancelling the creation of a new mailbox: a positive answer finishes the
 * hosting activity, and a negative answer leaves everything as it is.
 */
package ru.pelraro.ctrl.dialogs;

import com.my.mail.R;

public class CancelNewMailboxDialog extends ConfirmDialogBase {
    @Override
    int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    int getMessageRes() {
        return R.string.mailbox_create_new_cancel_confirm;
    }

    @Override
    void onNegative() {

    }

    @Override
    void onPositive() {
        getActivity().finish();
    }
}
