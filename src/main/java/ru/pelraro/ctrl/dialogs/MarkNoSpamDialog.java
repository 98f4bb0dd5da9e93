/*
 * Confirmation dialog for marking mails as not spam. When confirmed, it starts the headless
 * MarkNoSpamCompleteDialog with the same mail ids. That dialog is aimed at this dialog's target
 * fragment with request code 48, so the result goes back to the original caller.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

public class MarkNoSpamDialog extends RepeatableDialogFragment {

    public static MarkNoSpamDialog newInstance(String... mailIds) {
        MarkNoSpamDialog dialog = new MarkNoSpamDialog();
        Bundle args = createArguments("", 0, R.string.mapp_mark_no_spam_dialog_title, R.string.mapp_mark_no_spam_confirm, mailIds);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Adds the analytics event under "flurry" to the arguments built by newInstance. This dialog
     * does not read that entry back.
     */
    public static MarkNoSpamDialog newInstanceWithEvent(FlurryEvent flurryEvent, String... mailsIds) {
        MarkNoSpamDialog dialog = newInstance(mailsIds);
        Bundle arguments = dialog.getArguments();
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }

    @Override
    boolean isDialogRequired() {
        return true;
    }

    /**
     * The mail ids are forwarded unchanged, and the transaction commits even if the state has been
     * saved.
     */
    @Override
    protected void onAction() {
        DialogFragment f = MarkNoSpamCompleteDialog.newInstance(getArguments().getStringArray("mailIds"));
        f.setTargetFragment(getTargetFragment(), 48);
        getFragmentManager()
                .beginTransaction()
                .add(f, "MarkNoSpamComplete")
                .commitAllowingStateLoss();
    }

}
