/*
 * Headless fragment that marks the given mails as not spam and then reports success to its target
 * fragment. It shows no window. The mail ids are stored in the arguments. Confirming sends an
 * access event that passes the ids to the data manager. On completion the fragment is dismissed
 * and RESULT_OK is set, whatever the command's result.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class MarkNoSpamCompleteDialog extends HeadlessDialogFragment {

    /**
     * Uses a plain Bundle instead of createDialogArguments, since a headless fragment needs no
     * title or message. The method is package-private and is launched from MarkNoSpamDialog.
     */
    static BaseMailDialog newInstance(String... mailIds) {
        BaseMailDialog dialog = new MarkNoSpamCompleteDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("mailIds", mailIds);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new MarkNoSpamAccessEvent(this));
    }

    private static class MarkNoSpamAccessEvent extends DialogFragmentAccessEvent {

        protected MarkNoSpamAccessEvent(MarkNoSpamCompleteDialog fragment) {
            super(fragment);
        }

        /**
         * All the ids go to markNoSpam in one call.
         */
        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            Bundle arguments = ((MarkNoSpamCompleteDialog) getFragment()).getArguments();
            getDataManager().markNoSpam(callback, this, arguments.getStringArray("mailIds"));
        }

        @Override
        public boolean onCancelled() {
            ((MarkNoSpamCompleteDialog) getFragment()).dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onComplete(Fragment target, AbstractCommand command) {
            handleResult((MarkNoSpamCompleteDialog) target, command);
        }

        /**
         * The command is not inspected, so the target gets RESULT_OK on every completion. The
         * dialog is dismissed before the result is set.
         */
        public void handleResult(MarkNoSpamCompleteDialog target, AbstractCommand command) {
            ((MarkNoSpamCompleteDialog) getFragment()).dismissAllowingStateLoss();
            ((MarkNoSpamCompleteDialog) getFragment()).setResult(Activity.RESULT_OK);
        }
    }
}
