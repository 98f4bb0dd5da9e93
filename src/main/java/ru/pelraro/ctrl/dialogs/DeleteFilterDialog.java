/*
 * Progress dialog that deletes one or more filters of an account and shows whether the deletion
 * succeeded. The account name and the filter names travel in the arguments. On confirmation an
 * access event reads them back and asks the data manager to delete the filters. The cancel,
 * accessed and denied callbacks close the dialog. Completion shows a toast and then closes the
 * dialog, without setting any result for the target.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class DeleteFilterDialog extends BaseMailDialog {


    public static DeleteFilterDialog newInstance(String accountName, String... filters) {
        DeleteFilterDialog d = new DeleteFilterDialog();
        // Title resource 0 is passed, with the filter deleting progress message as the dialog text.
        d.setArguments(createArguments(0, R.string.filter_deleting_progress, accountName, filters));
        return d;
    }

    /**
     * Stores the filters as a string array under "filters" and the account under "account_name".
     * These are the keys the access event reads.
     */
    protected static Bundle createArguments(int titleRes, int messageId, String accountName, String... filters) {
        Bundle b = createDialogArguments(titleRes, messageId);
        b.putStringArray("filters", filters);
        b.putString("account_name", accountName);
        return b;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new DeleteFilterAccessEvent(this));
    }

    private static class DeleteFilterAccessEvent extends DialogFragmentAccessEvent {

        protected DeleteFilterAccessEvent(DeleteFilterDialog fragment) {
            super(fragment);
        }

        /**
         * The whole filter array is sent in one call, so several filters are deleted in a single
         * request.
         */
        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            Bundle arguments = ((DeleteFilterDialog) getFragment()).getArguments();
            getDataManager().deleteFilter(callback, this, arguments.getString("account_name"),
                    arguments.getStringArray("filters"));
        }

        @Override
        public boolean onCancelled() {
            ((DeleteFilterDialog) getFragment()).dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            ((DeleteFilterDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            ((DeleteFilterDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public void onComplete(Fragment target, AbstractCommand cmd) {
            handleResult((DeleteFilterDialog) target, cmd);
        }

        /**
         * The toast is shown before dismissing, in the same order as in the folder dialogs.
         */
        public void handleResult(DeleteFilterDialog target, AbstractCommand command) {
            target.showResult(command);
            target.dismissAllowingStateLoss();
        }
    }

    /**
     * Unlike the folder dialogs, a success sets no result, so the target fragment gets no
     * RESULT_OK from this dialog.
     */
    private void showResult(AbstractCommand command) {
        if (ServerCommandBase.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_filter_status_ok, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.delete_filter_status_error, Toast.LENGTH_SHORT).show();
        }
    }

}
