/*
 * Confirmation dialog for marking mails as spam. The factories pack the mail ids, and optionally a
 * Flurry tag, into the arguments, and isDialogRequired consults a settings flag. On confirmation,
 * onAction passes the ids to a MarkSpamCompleteDialog that is added to the same fragment manager.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.FlurryEvent;

public class MarkSpamDialog extends RepeatableDialogFragment {
	public static MarkSpamDialog create(String... mailIds) {
        MarkSpamDialog d = new MarkSpamDialog();
        // Passes -1L as the folder id, whereas MoveToBinDialog passes the trash folder id.
        Bundle b = createArguments("dialog_mark_spam", -1L, R.string.mapp_mark_spam_dialog_title, R.string.mapp_mark_spam_confirm, mailIds);
        d.setArguments(b);
        return d;
    }

    @Override
    boolean isDialogRequired() {
        // BaseSettingsActivity.isMarkSpamConfirmEnabled decides whether the confirmation is shown at all.
        return BaseSettingsActivity.isMarkSpamConfirmEnabled(getActivity());
    }

    public static MarkSpamDialog createWithFlurry(FlurryEvent tag, String... mailIds) {
        MarkSpamDialog d = create(mailIds);
        Bundle b = d.getArguments();
        // Reuses the Bundle built by create and adds the tag under "flurry", keeping the mail ids
        // and texts already stored there.
        b.putSerializable("flurry", tag);
        d.setArguments(b);
        return d;
    }

    @Override
    protected void onAction() {
        DialogFragment d = MarkSpamCompleteDialog.newInstance(getArguments().getStringArray("mailIds"));
        d.setTargetFragment(getTargetFragment(), 32);
        getFragmentManager().beginTransaction().add(d, "MarkSpamComplete").commitAllowingStateLoss();
    }

}
