/*
 * Confirmation dialog for moving the given mails to the trash. On confirm it opens MoveMailDialog
 * with the same mail ids and the stored folder id. It always shows, has no "show again" checkbox,
 * and the base class tracks any FlurryEvent put in its arguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

public class MoveToTrashConfirmDialog extends RepeatableDialogFragment {

    public static MoveToTrashConfirmDialog newInstance(String... mailIds) {
        MoveToTrashConfirmDialog dialog = new MoveToTrashConfirmDialog();
        // An empty pref key and folder id -1 are stored. No checkbox preference is ever written,
        // because shouldShowCheckbox returns false.
        dialog.setArguments(createArguments("", -1,
                R.string.mapp_move_to_bin_dialog_title,
                R.string.mapp_delete_confirm,
                mailIds));
        return dialog;
    }

    public static MoveToTrashConfirmDialog newInstanceWithEvent(FlurryEvent flurryEvent, String... mailIds) {
        MoveToTrashConfirmDialog dialog = newInstance(mailIds);
        Bundle args = dialog.getArguments();
        args.putSerializable("flurry", flurryEvent);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onAction() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The current target fragment and request code 80 are passed on, so the move dialog
            // reports to the same target.
            DialogFragment dialog = MoveMailDialog.newInstance(getArguments().getLong("folderId"), getArguments().getStringArray("mailIds"));
            dialog.setTargetFragment(getTargetFragment(), 80);
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state.
            fm.beginTransaction().add(dialog, "MoveFromTrashComplete").commitAllowingStateLoss();
        }
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }

    @Override
    boolean isDialogRequired() {
        return true;
    }


}
