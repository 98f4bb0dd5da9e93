/*
 * Progress dialog that deletes a mail folder and reports the outcome. The folder travels in the
 * arguments under "extra_folder". Confirming sends an access event that asks the data manager to
 * delete it. Generic cancel, access and denial callbacks check that the fragment still exists
 * before closing it. A folder-specific denial also sends result code 101, with the folder, to the
 * target and shows an error toast. On completion the result toast is shown, and then the dialog is
 * closed.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class DeleteFolderDialog extends BaseMailDialog {

    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        dialog.setArguments(createArguments(0, R.string.folder_deleting_progress, folder));
        return dialog;
    }

    /**
     * The key "extra_folder" is shared with the intent extra used in onFolderAccessDenied, so both
     * carry the folder under the same name.
     */
    protected static Bundle createArguments(int titleRes, int messageId, MailBoxFolder folder) {
        Bundle bundle = createDialogArguments(titleRes, messageId);
        bundle.putSerializable("extra_folder", folder);
        return bundle;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new DeleteFolderAccessEvent(this));
    }

    private static class DeleteFolderAccessEvent extends DialogFragmentAccessEvent {

        protected DeleteFolderAccessEvent(DeleteFolderDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            MailBoxFolder folder = (MailBoxFolder) ((DeleteFolderDialog) getFragment()).getArguments()
                    .getSerializable("extra_folder");
            getDataManager().deleteFolder(callback, folder, this);
        }

        /**
         * The null checks let these callbacks run safely even after the event's fragment has gone.
         */
        @Override
        public boolean onCancelled() {
            if (getFragment() != null) {
                ((DeleteFolderDialog) getFragment()).dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            if (getFragment() != null) {
                ((DeleteFolderDialog) getFragment()).dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            if (getFragment() != null) {
                ((DeleteFolderDialog) getFragment()).dismissAllowingStateLoss();
            }
        }

        /**
         * Order matters here: the dialog is dismissed first, then result code 101 is sent with the
         * denied folder in the intent, and then the error toast is shown using the fragment's
         * activity.
         */
        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callback) {
            ((DeleteFolderDialog) getFragment()).dismissAllowingStateLoss();
            Intent intent = new Intent();
            intent.putExtra("extra_folder", folder);
            ((DeleteFolderDialog) getFragment()).sendResult(101, intent);
            Toast.makeText(((DeleteFolderDialog) getFragment()).getActivity(), R.string.delete_folder_status_error,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(Fragment target, AbstractCommand command) {
            handleResult((DeleteFolderDialog) target, command);
        }

        /**
         * Works on the event's own fragment through getFragment() rather than on the target
         * argument. The toast is shown before dismissing.
         */
        public void handleResult(DeleteFolderDialog target, AbstractCommand cmd) {
            ((DeleteFolderDialog) getFragment()).showResult(cmd);
            ((DeleteFolderDialog) getFragment()).dismissAllowingStateLoss();
        }
    }


    /**
     * There are three outcomes. Success shows a message and sets RESULT_OK. An EmptyGenericResult
     * is reported as the folder not existing. Anything else gets a generic error toast.
     */
    private void showResult(AbstractCommand command) {
        if (ServerCommandBase.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_folder_status_ok, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
        } else if (command.getResult() instanceof CommandResult.EmptyGenericResult) {
            Toast.makeText(getActivity(), R.string.delete_folder_status_not_exist, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.delete_folder_status_error, Toast.LENGTH_SHORT).show();
        }
    }

}
