/*
 * Base for blocking progress dialogs that start a mail operation as soon as they are first
 * created. Subclasses put the work in onConfirm, and the dialog shows only a message while it
 * runs.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseMailDialog extends AbstractAccessDialogFragment {

    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        // When no request code was set, the target request code is copied in, so the code is in
        // place before super.onAttach runs.
        if (getRequestCode() == -1) {
            setRequestCode(getTargetRequestCode());
        }
        super.onAttach(activity);
        dataManager = ((MailApplication) activity.getApplication()).getDataManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ru.pelraro.uikit.dialog.ProgressDialog builder = new ru.pelraro.uikit.dialog.ProgressDialog(getActivity());
        final int message = getArguments().getInt("message", -1);
        if (message != -1) {
            builder.setMessage(getString(message));
        }
        // Not cancellable unless the cancelable argument is true, and createDialogArguments never sets it.
        setCancelable(getArguments().getBoolean("cancelable", false));
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation: a restored instance has saved state, so the operation is
        // not started a second time after recreation.
        if (savedInstanceState == null) {
            onConfirm();
        }
    }

    protected static Bundle createDialogArguments(final int title, final int message) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        return args;
    }

    protected abstract void onConfirm();
}
