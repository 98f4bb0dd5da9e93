/*
 * Hosts the account avatar and name fragment in the activity's fragment container. The fragment is
 * added with a plain add-and-commit transaction, only when the activity is first created.
 * Folder-access cancellation triggers no action on this screen.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

public class AccountAvatarAndNameActivity extends BaseMailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_avatar_name);
        // A new fragment is added only on first creation; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, new AccountAvatarAndNameFragment());
        }
    }

    @Override
    protected void addFragment(int container, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses add rather than replace, and adds no back-stack entry, so Back closes the activity
        // rather than removing the fragment.
        ft.add(container, fragment);
        ft.commit();
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {

    }
}
