/*
 * Shows a single FilterViewFragment built from the launching intent inside a fragment container.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FilterViewFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding again would duplicate it.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, FilterViewFragment.newInstanceFromIntent(getIntent()));
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
    }
}
