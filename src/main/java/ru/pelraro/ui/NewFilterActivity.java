/*
 * Opens either the edit-filter or the new-filter fragment, chosen by the intent action, for a
 * given account. The account comes from the "account_name" extra or, when that is empty, from the
 * login of the current mailbox profile.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FilterEditFragment;
import ru.pelraro.fragments.mailbox.NewFilterFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class NewFilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        if (savedInstanceState == null) {
            // Read before checking the intent so it can serve as the fallback account.
            String selectedAccount = getDataManager().getMailboxContext().getProfile().getLogin();
            if (getIntent() != null) {
                String account = getIntent().getStringExtra("account_name");
                // Null and empty strings both fall back to the current profile's login.
                if (TextUtils.isEmpty(account)) {
                    account = selectedAccount;
                }
                // If the action matches neither string resource, no fragment is added and the
                // container stays empty.
                if (getIntent().getAction().equals(getString(R.string.action_edit_filter))) {
                    addFragment(R.id.fragment_container, FilterEditFragment.newInstance(getIntent().getStringExtra("filter_id"), account));
                } else if (getIntent().getAction().equals(getString(R.string.action_add_filter))) {
                    addFragment(R.id.fragment_container, NewFilterFragment.newInstance(account, getIntent().getStringArrayExtra("from_emails")));
                }
            }
        }
    }

    /**
     * No folder access is requested here, so the cancel callback does nothing.
     */
    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
    }
}
