/*
 * Progress dialog that creates a mail filter for one account and reports the outcome in toasts.
 * The factory stores the filter parameters and the account name in the arguments. On confirmation
 * the dialog sends an access event, whose access step reads those arguments back and asks the data
 * manager to create the filter. The cancel, accessed and denied callbacks all close the dialog. On
 * completion the dialog is closed first and then shows a toast for any duplicate senders, followed
 * by a toast for success, the filter limit or another failure.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AddFilterOverLimitCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.StringUtils;

public class CreateFilterDialog extends BaseMailDialog {

    /**
     * The argument keys written here must match the ones read in CreateFilterAccessEvent.access.
     */
    public static CreateFilterDialog newInstance(FilterParameters parameters, String accountName) {
        CreateFilterDialog d = new CreateFilterDialog();
        // Title resource 0 is passed, with the filter progress message as the dialog text.
        Bundle bundle = createDialogArguments(0, R.string.filter_creating_progress);
        bundle.putSerializable("filter_parameters", parameters);
        bundle.putString("account_name", accountName);
        d.setArguments(bundle);
        return d;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new CreateFilterAccessEvent(this));
    }

    /**
     * Static nested class, so the event holds no implicit reference to the dialog and reaches it
     * only through getFragment().
     */
    private static class CreateFilterAccessEvent extends DialogFragmentAccessEvent {

        protected CreateFilterAccessEvent(CreateFilterDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            // Both values come from the fragment's arguments rather than fields, so they are still
            // available after the fragment is recreated.
            FilterParameters filterParameters = (FilterParameters) ((CreateFilterDialog) getFragment()).getArguments()
                    .getSerializable("filter_parameters");
            String accountName = ((CreateFilterDialog) getFragment()).getArguments().getString("account_name");
            // The event itself is passed as the listener, so the data manager reports completion
            // back through onComplete.
            getDataManager().createFilter(accountName, callback, filterParameters, this);
        }

        /**
         * Returning true after dismissing marks the cancellation as handled here.
         */
        @Override
        public boolean onCancelled() {
            ((CreateFilterDialog) getFragment()).dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            ((CreateFilterDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            ((CreateFilterDialog) getFragment()).dismissAllowingStateLoss();
        }

        @Override
        public void onComplete(Fragment target, AbstractCommand command) {
            handleResult((CreateFilterDialog) target, command);
        }

        /**
         * The command must be an AddFilterOverLimitCommand, or the cast throws a
         * ClassCastException. The dialog is dismissed before the toasts are shown.
         */
        public void handleResult(CreateFilterDialog target, AbstractCommand command) {
            target.dismissAllowingStateLoss();
            target.showResult((AddFilterOverLimitCommand) command);
        }
    }

    /**
     * Can show two toasts: one listing senders that already have a filter, and then one giving the
     * overall status.
     */
    private void showResult(AddFilterOverLimitCommand command) {
        // A null or empty sender list skips the duplicates toast. With two senders, the plural
        // form for 2 is chosen, and the joined sender list is formatted into it.
        if (command.getSenders() != null && command.getSenders().size() > 0) {
            String message = getResources().getQuantityString(R.plurals.filterAlreadyExist,
                    command.getSenders().size());
            message = String.format(message, StringUtils.join(command.getSenders()));
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        // Success is the only branch that sets RESULT_OK. An over-limit failure gets its own
        // message, and every other failure gets a generic one.
        if (ServerCommandBase.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_added, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
        } else if (command.isOverLimit()) {
            Toast.makeText(getActivity(), R.string.filter_over_limit_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
        }
    }

}
