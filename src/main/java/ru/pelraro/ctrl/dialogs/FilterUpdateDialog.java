/*
 * Saves a mail filter while showing a progress message. onConfirm sends an UpdateFilterEvent,
 * which reads the account, filter parameters and filter id back from the arguments and passes
 * them, with itself as callback, to the data manager's updateFilter. When the command completes,
 * the dialog is dismissed and the outcome is shown as toasts; on success the receiver gets
 * RESULT_OK with the updated filter id. Cancellation, denied access and onAccessed only dismiss
 * the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.UpdateFilterAndFetchCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.StringUtils;

public class FilterUpdateDialog extends BaseMailDialog {

    public static BaseMailDialog newInstance(String accountName,
                                          FilterParameters filterParameters, String filterId) {
        BaseMailDialog dialog = new FilterUpdateDialog();
        // Title 0 with a saving-progress message; BaseMailDialog's dialog shows only the message.
        Bundle args = createDialogArguments(0, R.string.filter_saving_progress);
        args.putSerializable("filter_parameters", filterParameters);
        args.putString("account_name", accountName);
        args.putString("filter_id", filterId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onConfirm() {
        sendEvent(new UpdateFilterEvent(this));
    }

    private void onFilterUpdated(final UpdateFilterAndFetchCommand command) {
        // Senders reported by the command get their own toast first, worded in the plural form
        // that matches their count, with the names joined into one string. This toast does not
        // decide success.
        if (command.getSenders() != null && command.getSenders().size() > 0) {
            String messageFormat = getResources().getQuantityString(R.plurals.filterAlreadyExist,  command.getSenders().size());
            Toast.makeText(getActivity(), String.format(messageFormat, StringUtils.join(command.getSenders())),
                    Toast.LENGTH_LONG).show();
        }
        // Success is judged only by the command's result status.
        if (ServerCommandBase.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_changed,
                    Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            data.putExtra("updated_filter_id", command.getFilterId());
            sendResult(Activity.RESULT_OK, data);
        } else {
            Toast.makeText(getActivity(), R.string.unable_to_change_filter, Toast.LENGTH_LONG).show();
        }

    }

    private static class UpdateFilterEvent extends DialogFragmentAccessEvent {

        @Override
        public void onComplete(Fragment fragment, AbstractCommand command) {
            // handleResult casts the command to UpdateFilterAndFetchCommand, so this event must
            // complete with that command type only.
            handleResult((FilterUpdateDialog) fragment, command);
        }

        protected UpdateFilterEvent(FilterUpdateDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            Bundle args = ((FilterUpdateDialog) getFragment()).getArguments();
            FilterParameters parameters = (FilterParameters) args.getSerializable("filter_parameters");
            String accountName = args.getString("account_name");
            String filterId = args.getString("filter_id");
            getDataManager().updateFilter(accountName, holder, parameters, filterId, this);
        }

        @Override
        public boolean onCancelled() {
            ((FilterUpdateDialog) getFragment()).dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            ((FilterUpdateDialog) getFragment()).dismissAllowingStateLoss();
        }

        public void handleResult(FilterUpdateDialog fragment, AbstractCommand command) {
            ((FilterUpdateDialog) getFragment()).dismissAllowingStateLoss();
            ((FilterUpdateDialog) getFragment()).onFilterUpdated((UpdateFilterAndFetchCommand) command);
        }

        @Override
        public void onAccessDenied() {
            ((FilterUpdateDialog) getFragment()).dismissAllowingStateLoss();
        }
    }
}
