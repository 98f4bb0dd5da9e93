/*
 * Hosts one mail-writing fragment under a fixed tag. onCreate adds the fragment chosen by
 * createFragment, on a fresh start only, and onBackPressed lets that fragment handle back first.
 * Subclasses change only createFragment and keep the tag, the back handling and the closing when
 * folder access is cancelled.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.ForwardFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyMailFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.BackHandler;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Writes a mail: a new one, a reply (to the sender, or to all with extra reply_all), a forward,
 * or a draft to finish, chosen by the intent's action. The mail it starts from comes in extra
 * extra_new_mail_params.
 */
public class FilledMailActivity extends BaseMailActivity {

    /**
     * Lets onBackPressed find the fragment, whichever subclass created it.
     */
    private static final String FRAGMENT_TAG = "new_mail_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would put a second one on the screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    protected Fragment createFragment() {
        NewMailParameters params = (NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params");
        String action = getIntent().getAction();
        Fragment fragment;
        // Draft and forward build their fragments through their own factories and return at once;
        // reply and new mail share the argument bundle below. Any other or missing action, null
        // included, gives a new mail.
        if (getString(R.string.action_draft).equals(action)) {
            return ReplyMailFragment.newInstance(params);
        } else if (getString(R.string.action_forward).equals(action)) {
            return ForwardFragment.newInstance(params);
        } else if (getString(R.string.action_reply).equals(action)) {
            // ReplyFragment reads extra reply_all itself and then takes the server's reply-all addresses.
            fragment = new ReplyFragment();
        } else {
            fragment = new NewMailFragment();
        }
        // The parameters go in as fragment arguments under the same key the intent used.
        Bundle args = new Bundle();
        args.putSerializable("extra_new_mail_params", params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True when the mail being written is a saved draft.
     */
    public boolean isFromDraft() {
        return getString(R.string.action_draft).equals(getIntent().getAction());
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Back closes the screen only when the fragment is not a BackHandler, or when it reports
        // that it did not use the press.
        if (!(fragment instanceof BackHandler) || !((BackHandler) fragment).isBackHandled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // Without access to the folder the mail can't be written, so the screen closes.
        finish();
    }
}
