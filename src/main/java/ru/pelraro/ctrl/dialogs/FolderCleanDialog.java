/*
 * Empties one folder while showing a cleaning progress message. On first creation, onConfirm sends
 * a CleanFolderEvent, whose access reads the folder id from the arguments and asks the data
 * manager to clean that folder. Completion, cancellation and onAccessed all dismiss the dialog,
 * and no result is sent from here.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class FolderCleanDialog extends BaseMailDialog {

    public static BaseMailDialog newInstance(long folderId) {
        BaseMailDialog dialog = new FolderCleanDialog();
        Bundle args = createArgs(0, R.string.cleaning_progress, folderId);
        dialog.setArguments(args);
        return dialog;
    }

    protected static Bundle createArgs(final int title, final int message, long folderId) {
        Bundle args = createDialogArguments(title, message);
        // Stored under the key folder, which access reads back.
        args.putLong("folder", folderId);
        return args;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new CleanFolderEvent(this));
    }

    private static class CleanFolderEvent extends DialogFragmentAccessEvent {

        @Override
        public void onComplete(Fragment fragment, AbstractCommand command) {
            handleResult((FolderCleanDialog) fragment, command);
        }

        protected CleanFolderEvent(FolderCleanDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            FolderCleanDialog fragment = (FolderCleanDialog) getFragment();
            long folderId = fragment.getArguments().getLong("folder");
            getDataManager().cleanFolder(holder, folderId, this);
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            ((FolderCleanDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            ((FolderCleanDialog) getFragment()).dismissAllowingStateLoss();
            return true;
        }

        /**
         * Uses the fragment handed to onComplete rather than getFragment(); nothing besides
         * dismissal happens on completion.
         */
        public void handleResult(FolderCleanDialog fragment, AbstractCommand command) {
            fragment.dismissAllowingStateLoss();
        }
    }
}
