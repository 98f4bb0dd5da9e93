/*
 * Confirmation dialog for moving mails to the trash, built like MarkSpamDialog. create packs the
 * mail ids together with the trash folder id, createWithFlurry adds an analytics tag, and
 * isDialogRequired reads a settings flag. On confirmation, onAction starts a MoveMailDialog aimed
 * at the trash folder, which performs the move and reports to this dialog's target fragment.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.FlurryEvent;

public class MoveToBinDialog extends RepeatableDialogFragment {

    public static MoveToBinDialog create(String... mailIds) {
        MoveToBinDialog d = new MoveToBinDialog();
        final Bundle b = createArguments("dialog_move_to_bin", MailBoxFolder.FOLDER_ID_TRASH, R.string.mapp_move_to_bin_dialog_title, R.string.mapp_move_to_bin_confirm, mailIds);
        d.setArguments(b);
        return d;
    }

    @Override
    boolean isDialogRequired() {
        // BaseSettingsActivity.isMoveToBinConfirmEnabled decides whether the confirmation is shown.
        return BaseSettingsActivity.isMoveToBinConfirmEnabled(getActivity());
    }

    public static MoveToBinDialog createWithFlurry(FlurryEvent tag, String... mailIds) {
        MoveToBinDialog d = create(mailIds);
        Bundle b = d.getArguments();
        b.putSerializable("flurry", tag);
        d.setArguments(b);
        return d;
    }

    @Override
    protected void onAction() {
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null once the fragment is detached; in that case the move is
        // skipped silently.
        if (fragmentManager != null) {
            // FOLDER_ID_TRASH must match the folder id passed to createArguments above.
            DialogFragment dialog = MoveMailDialog.newInstance(MailBoxFolder.FOLDER_ID_TRASH, getArguments().getStringArray("mailIds"));
            // Request code 64 is what the target fragment receives with the result; MarkSpamDialog
            // uses 32 for its completion dialog.
            dialog.setTargetFragment(getTargetFragment(), 64);
            fragmentManager.beginTransaction().add(dialog, "MoveTrashComplete").commitAllowingStateLoss();
        }
    }

}
