/*
 * Shows an indeterminate, cancelable progress spinner with the message argument, or with the
 * loading string when that argument is missing or empty. notifyCancelled reports to the target
 * fragment with the fixed request code 132 and RESULT_OK, not with the target request code or
 * RESULT_CANCELED.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

public class ProgressDialog extends ProgressDialogFragment {

    public static ProgressDialog newInstance(String message) {
        final ProgressDialog dialog = new ProgressDialog();

        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ru.pelraro.uikit.dialog.ProgressDialog progressDialog = new ru.pelraro.uikit.dialog.ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);
        applyMessage(progressDialog);
        return progressDialog.create();
    }

    @Override
    protected void notifyCancelled() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(132, Activity.RESULT_OK, null);
        }
    }

    private void applyMessage(final ru.pelraro.uikit.dialog.ProgressDialog d) {
        // Covers absent arguments, a missing key and an empty string alike; for example,
        // newInstance("") shows the loading text.
        if (getArguments() == null || TextUtils.isEmpty(getArguments().getString("message"))) {
            d.setMessage(getResources().getText(R.string.loading));
        } else {
            d.setMessage(getArguments().getString("message"));
        }
    }
}
