/*
 * Base for OK/Cancel confirmation dialogs whose title, message, mail ids, folder id and preference
 * key come from createArguments. A subclass decides through isDialogRequired whether the dialog
 * shows; when it does not, onConfirm runs on a later message-loop pass and the fragment dismisses
 * itself. Confirming sends the OK result, tracks an optional FlurryEvent, runs the subclass hook
 * onAction and stores the inverted checkbox state under the preference key. Cancelling sends the
 * canceled result and dismisses.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.FlurryEvent;

/**
 * Диалог подтверждения с кнопками OK / Отмена и, при необходимости,
 * чекбоксом show_dialog_again.
 * <p/>
 * Если показывать диалог не нужно (isDialogRequired() == false),
 * сразу вызывается onConfirm().
 */
public abstract class RepeatableDialogFragment extends DataManagerDialog {

    private Checkable showAgainCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean dialogRequired = isDialogRequired();
        setShowsDialog(dialogRequired);
        if (!dialogRequired) {
            // The work is posted rather than run directly, so onConfirm and the dismissal happen
            // after onCreate returns. new Handler() binds to the calling thread's looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onConfirm();
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Package-private, so only subclasses in this package can make the dialog optional.
     */
    boolean isDialogRequired() {
        return true;
    }

    public boolean shouldShowCheckbox() {
        return true;
    }

    protected String getMessage() {
        return getString(getArguments().getInt("message"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorDialog.AlertDialogBuilder b = new ErrorDialog.AlertDialogBuilder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(b.getContext());
        View v = inflater.inflate(R.layout.repeat_dialog_layout, null);
        // The checkbox is looked up even when the layout is not added, so isCheckboxChecked works
        // after onCreateDialog either way.
        showAgainCheckBox = (Checkable) v.findViewById(R.id.show_dialog_again);
        if (shouldShowCheckbox()) {
            b.setView(v);
        }

        return b.setTitle(getTitleResId())
                .setMessage(getMessage())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onConfirm runs before dismiss, while the fragment is still added.
                        onConfirm();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative();
                    }
                })
                .create().getDialog();
    }

    protected int getTitleResId() {
        return getArguments().getInt("title");
    }

    public boolean isCheckboxChecked() {
        return showAgainCheckBox.isChecked();
    }

    protected static Bundle createArguments(String prefKey, long folderId, int titleId, int messageId, String... mailIds) {
        Bundle b = new Bundle();
        b.putInt("title", titleId);
        b.putInt("message", messageId);
        b.putStringArray("mailIds", mailIds);
        b.putLong("folderId", folderId);
        b.putString("prefKey", prefKey);
        return b;
    }

    protected void onConfirm() {
        sendOkResult();
        reportFlurry();
        onAction();
        // Saved last. It writes only when the dialog was actually shown with its checkbox.
        saveCheckboxPref();
    }

    private void reportFlurry() {
        // Present only when a caller put a FlurryEvent under "flurry", as
        // MoveToTrashConfirmDialog.newInstanceWithEvent does; otherwise nothing is tracked.
        FlurryEvent flurryEvent = (FlurryEvent) getArguments().getSerializable("flurry");
        if (flurryEvent != null) {
            flurryEvent.track();
        }
    }

    protected void onAction() {
        //due to inheritance
    }

    protected void saveCheckboxPref() {
        FragmentActivity activity = getActivity();
        // When the dialog was skipped, onCreateDialog never ran and showAgainCheckBox was never
        // set. This guard therefore also keeps isCheckboxChecked from being called in that case.
        if (getShowsDialog() && shouldShowCheckbox() && activity != null) {
            String prefKey = getArguments().getString("prefKey");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            // A ticked box stores false under the key, and an unticked one stores true.
            editor.putBoolean(prefKey, !isCheckboxChecked()).commit();
        }
    }

    protected void onNegative() {
        sendCanceledResult();
        dismiss();
    }
}
