/*
 * Progress dialog that creates a mail folder and reports the result. The factory puts the folder
 * into the arguments under "folder". Confirming sends an access event that reads it back and
 * passes it to the data manager. Cancellation, success of the access step and denial each close
 * the dialog. On completion the result toast is shown before the dialog is closed, and a failed
 * result is also logged by its result class name.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.Flurry;

public class CreateFolderDialog extends BaseMailDialog {

    /**
     * The declared return type is BaseMailDialog, so callers only get the base-type methods
     * without a cast.
     */
    public static BaseMailDialog newInstance(MailBoxFolder folder) {
        BaseMailDialog dialog = new CreateFolderDialog();
        Bundle bundle = createArguments(0, R.string.folder_creating_progress, folder);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The title and message ids are forwarded to createDialogArguments, and the folder is added as
     * a serializable extra.
     */
    protected static Bundle createArguments(int titleRes, int messageId, MailBoxFolder folder) {
        Bundle bundle = createDialogArguments(titleRes, messageId);
        bundle.putSerializable("folder", folder);
        return bundle;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new CreateFolderAccessEvent(this));
    }

    private static class CreateFolderAccessEvent extends DialogFragmentAccessEvent {

        protected CreateFolderAccessEvent(CreateFolderDialog fragment) {
            super(fragment);
        }

        /**
         * The folder is read back from the arguments under the same "folder" key that
         * createArguments uses.
         */
        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            MailBoxFolder folder = (MailBoxFolder) ((CreateFolderDialog) getFragment()).getArguments().getSerializable("folder");
            getDataManager().createFolder(callback, folder, this);
        }

        @Override
        public void onAccessDenied() {
            ((CreateFolderDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            ((CreateFolderDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            ((CreateFolderDialog) getFragment()).dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onComplete(Fragment target, AbstractCommand command) {
            handleResult((CreateFolderDialog) target, command);
        }

        /**
         * The order here differs from the filter dialog: the toast is shown while the fragment is
         * still showing, and only then is it dismissed.
         */
        public void handleResult(CreateFolderDialog target, AbstractCommand command) {
            target.showResult(command);
            target.dismissAllowingStateLoss();
        }
    }

    /**
     * Only a successful status sets RESULT_OK for the caller.
     */
    private void showResult(AbstractCommand command) {
        if (ServerCommandBase.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.add_folder_status_ok, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
        } else {
            Toast.makeText(getActivity(), R.string.add_folder_status_error, Toast.LENGTH_SHORT).show();
        }
        // For failures, the simple class name of the result is logged, or "Undefined" when the
        // result is null. For example, a result of an inner class such as
        // CommandResult.EmptyGenericResult logs as "EmptyGenericResult".
        if (!ServerCommandBase.statusOK(command.getResult())) {
            Flurry.logFoldersError(command.getResult() != null ? command.getResult().getClass()
                    .getSimpleName() : "Undefined");
        }
    }
}
