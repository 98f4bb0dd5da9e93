/*
 * Shows the delete_account_activity layout and nothing more. Its onFolderAccessCancelled callback
 * is empty, so folder access cancellation has no effect here.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

public class DeleteAccountActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_activity);
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {

    }
}
