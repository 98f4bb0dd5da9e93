/*
 * Hosts a mail screen whose layout the caller can choose, and closes itself when folder access is
 * cancelled.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

public class RegShareEmailActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the "extra_content_view" extra, the default chooser layout is used.
        int layoutId = getIntent().getIntExtra("extra_content_view", R.layout.reg_share_email_chooser_activity);
        setContentView(layoutId);
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        finish();
    }
}
