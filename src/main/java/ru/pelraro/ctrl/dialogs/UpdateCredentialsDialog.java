/*
 * Non-cancelable choice dialog for a mailbox profile. It offers the three UpdateCredentialsActions
 * as items, under a title formatted with the profile's login.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailboxProfile;

public class UpdateCredentialsDialog extends ChoiceDialog {

    public static UpdateCredentialsDialog newInstance(Context context, MailboxProfile profile) {
        UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
        dialog.setArguments(createArguments(context, profile));
        return dialog;
    }

    protected static Bundle createArguments(Context context, MailboxProfile profile) {
        Bundle b = new Bundle();
        // The item list is the enum's values array, in declaration order: sign in, disconnect,
        // cancel.
        b.putSerializable("actions", UpdateCredentialsActions.values());
        b.putString("title_string", context.getString(R.string.update_credentials_dialog_title, profile.getLogin()));
        // The whole profile is stored under "login" as a Serializable.
        b.putSerializable("login", profile);
        return b;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Neither a back press nor an outside touch can close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected void onItemResult(Intent intent, int result) {
        super.onItemResult(intent, result);
        intent.putExtra("login", getArguments().getString("login"));
    }

    /**
     * Each item resolves its title and tag from string resources when asked, using the context it
     * is given. getIconResId returns 0 for every item.
     */
    public static enum UpdateCredentialsActions implements ChoiceDialog.ChoiceItem {
        SIGN_IN(R.string.sign_in, R.string.tag_sign_in),
        DISCONNECT(R.string.update_credentials_dialog_disconnect, R.string.tag_disconnect),
        CANCEL(R.string.cancel, R.string.tag_cancel);

        int titleRes;
        int tagRes;

        private UpdateCredentialsActions(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        @Override
        public String getTitle(Context c) {
            return c.getResources().getString(titleRes);
        }

        @Override
        public String getTag(Context c) {
            return c.getResources().getString(tagRes);
        }

        @Override
        public int getIconResId() {
            return 0;
        }
    }
}
