/*
 * Confirmation dialog that renames a mailbox folder through the data manager. On confirm it sends
 * a RenameFolderAccessEvent that holds this dialog; the event reads the folder from the arguments
 * and calls updateFolder with itself as the callback. Every outcome handled by the event dismisses
 * the dialog. Success shows a toast and sets RESULT_OK, any other result shows an error toast and
 * is logged to Flurry, and a folder access denial sends result code 101 with the folder to the
 * caller.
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
import ru.pelraro.util.Flurry;

public class RenameFolderDialog extends BaseMailDialog {

    public static RenameFolderDialog newInstance(MailBoxFolder folder) {
        RenameFolderDialog dialog = new RenameFolderDialog();
        // Title 0 and the renaming progress text are used as the message, and the folder is stored
        // serialized in the arguments.
        dialog.setArguments(createArguments(0, R.string.folder_renaming_progress, folder));
        return dialog;
    }

    protected static Bundle createArguments(int titleRes, int msgRes, MailBoxFolder folder) {
        Bundle b = createDialogArguments(titleRes, msgRes);
        b.putSerializable("extra_folder", folder);
        return b;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new RenameFolderAccessEvent(this));
    }

    private void handleResult(AbstractCommand cmd) {
        // statusOK decides the outcome. Among failures, an EmptyGenericResult gets the "not
        // exists" message and any other result gets the generic error.
        if (ServerCommandBase.statusOK(cmd.getResult())) {
            Toast.makeText(getActivity(), R.string.rename_folder_status_ok, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
        } else {
            if (cmd.getResult() instanceof CommandResult.EmptyGenericResult) {
                Toast.makeText(getActivity(), R.string.rename_folder_status_not_exits, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_SHORT).show();
            }
        }
        if (!ServerCommandBase.statusOK(cmd.getResult())) {
            // A failure is logged by its result class name, or null when there is no result.
            Flurry.logFoldersError(cmd.getResult() != null ? cmd.getResult().getClass().getSimpleName() : null);
        }
    }

    /**
     * As a static nested class it has no implicit reference to the dialog and reaches it only
     * through getFragment.
     */
    private static class RenameFolderAccessEvent extends DialogFragmentAccessEvent {

        protected RenameFolderAccessEvent(RenameFolderDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            MailBoxFolder folder = (MailBoxFolder) ((RenameFolderDialog) getFragment()).getArguments().getSerializable("extra_folder");
            // Passing this as the callback routes the outcome back to the methods below.
            getDataManager().updateFolder(holder, folder, this);
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            // The null check skips the dismissal when no fragment is held.
            if (getFragment() != null) {
                ((RenameFolderDialog) getFragment()).dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            if (getFragment() != null) {
                ((RenameFolderDialog) getFragment()).dismissAllowingStateLoss();
            }
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder objects, AccessCallBack target) {
            ((RenameFolderDialog) getFragment()).dismissAllowingStateLoss();
            // Result code 101 carries the denied folder under extra_folder to the target.
            Intent intent = new Intent();
            intent.putExtra("extra_folder", objects);
            ((RenameFolderDialog) getFragment()).sendResult(101, intent);
            Toast.makeText(((RenameFolderDialog) getFragment()).getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean onCancelled() {
            if (getFragment() != null) {
                ((RenameFolderDialog) getFragment()).dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand command) {
            finishRename((RenameFolderDialog) fragment, command);
        }

        /**
         * The dialog is dismissed first, then handleResult shows the toast and sets the result
         * from the command.
         */
        public void finishRename(RenameFolderDialog dialog, AbstractCommand command) {
            ((RenameFolderDialog) getFragment()).dismissAllowingStateLoss();
            ((RenameFolderDialog) getFragment()).handleResult(command);
        }

    }

}
