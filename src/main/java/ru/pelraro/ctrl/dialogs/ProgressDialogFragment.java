/*
 * Retained dialog fragment wrapping a FileSendingProgressDialog that shows a title and message
 * with either a determinate bar or an indeterminate spinner. The arguments from createArguments or
 * createArgumentsWithMax choose the mode. Cancelling, or a click reaching the listener given to
 * the wrapped dialog, reports RESULT_CANCELED with request code 100 to the target fragment.
 * setMessage, setProgress and getMessageView forward to the wrapped dialog, so they need
 * onCreateDialog to have run first.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.FileSendingProgressDialog;

/**
 * Диалог показывающий текст сообщения и спиннер в центре,
 * во время долговыполняющих операций.
 */
@Log.LogConfig(level = Log.Level.D, tag = "ProgressDialogFragment")
public class ProgressDialogFragment extends DialogFragment {

    private static final Log LOG = Log.forClass(ProgressDialogFragment.class);
    private ProgressDialog progressDialog;

    /**
     * Starts empty and is kept on the retained instance, so a rebuilt dialog shows the last
     * message set.
     */
    private CharSequence message = "";

    public static Bundle createArgumentsWithMax(String title, int maxProgress) {
        Bundle b = createArguments(title);
        // A positive max gives a determinate bar. A value of 0 or a missing key makes
        // onCreateDialog use the indeterminate mode.
        b.putInt("extra_max", maxProgress);
        return b;
    }

    public static Bundle createArguments(String title) {
        Bundle b = new Bundle();
        b.putString("title", title);
        return b;
    }

    protected void notifyCancelled() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(100, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, the message and other fields survive configuration changes.
        // onDestroyView relies on this flag.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        progressDialog = new FileSendingProgressDialog(getActivity(), title, message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyCancelled();
            }
        });
        progressDialog.setProgressStyle(0);
        progressDialog.setCanceledOnTouchOutside(false);
        // Example: createArgumentsWithMax(title, 50) gives a bar with max 50 that setProgress
        // moves. createArguments(title) gives no max, so the dialog is indeterminate.
        int max = getArguments().getInt("extra_max", 0);
        if (max > 0) {
            progressDialog.setMax(max);
        } else {
            progressDialog.setIndeterminate(true);
        }
        return progressDialog.getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        notifyCancelled();
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // This throws if called before onCreateDialog, because progressDialog is still null then.
        progressDialog.setMessage(message);
    }

    public void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    public TextView getMessageView() {
        return progressDialog.getMessageView();
    }

    /**
     * Показывается ли диалог
     * @return <code>true</code> - если показывается, <code>false</code> в противном случае
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the view teardown from
        // dismissing the dialog, so the dialog survives a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
