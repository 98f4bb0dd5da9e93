/*
 * Choice dialog bound to one MailboxProfile: the profile travels in the arguments with the actions
 * and the title, and is copied into every item result so the receiver knows which account the
 * chosen action concerns.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.mailbox.content.MailboxProfile;

public class ProfileActionsDialog extends ChoiceDialog {
    public static ProfileActionsDialog newInstance(int titleResId, MailboxProfile profile, ChoiceItem... actions) {
        ProfileActionsDialog dialog = new ProfileActionsDialog();
        dialog.setArguments(createArguments(titleResId, profile, actions));
        return dialog;
    }

    protected static Bundle createArguments(int titleResId, MailboxProfile profile, ChoiceItem[] actions) {
        Bundle args = new Bundle();
        args.putSerializable("actions", actions);
        args.putInt("title_res_id", titleResId);
        args.putSerializable("EXTRA_PROFILE", profile);
        return args;
    }

    @Override
    protected void onItemResult(Intent data, int position) {
        // Copies the profile under the same key it was stored with.
        data.putExtra("EXTRA_PROFILE", getArguments().getSerializable("EXTRA_PROFILE"));
    }

}
