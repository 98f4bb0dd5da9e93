/*
 * Asks the user to confirm deleting one or more filters of an account. If confirmed, it opens
 * DeleteFilterDialog with the same account and filters, passing on its own target fragment and
 * request code so that the result goes to the original caller.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;

import com.my.mail.R;

public class DeleteFilterConfirmDialog extends ConfirmDialog {

    /**
     * Both fields are empty until onAttach copies them from the arguments, so onConfirmed relies
     * on the fragment having been attached.
     */
    private String[] filters;
    private String accountName;

    public static DeleteFilterConfirmDialog newInstance(String accountName, String... filters) {
        DeleteFilterConfirmDialog progressDialog = new DeleteFilterConfirmDialog();
        progressDialog.setArguments(createArguments(accountName, filters));
        return progressDialog;
    }

    protected static Bundle createArguments(String accountName, String... filters) {
        Bundle arguments = createResArgs(R.string.delete_filter, R.string.delete_filter_confirmation);
        arguments.putStringArray("filters", filters);
        arguments.putString("account_name", accountName);
        return arguments;
    }

    /**
     * The progress dialog is added rather than shown through show(), and the commit allows state
     * loss, so the commit does not throw after the state has been saved.
     */
    @Override
    protected void onConfirmed() {
        DeleteFilterDialog progressDialog = DeleteFilterDialog.newInstance(accountName, filters);
        progressDialog.setTargetFragment(getTargetFragment(), getTargetRequestCode());
        getFragmentManager().beginTransaction()
                .add(progressDialog, "delete_filter_dialog").commitAllowingStateLoss();
    }

    /**
     * The fields are restored from the arguments on every attach, which keeps them filled after
     * the fragment is recreated.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        accountName = getArguments().getString("account_name");
        filters = getArguments().getStringArray("filters");
    }
}
