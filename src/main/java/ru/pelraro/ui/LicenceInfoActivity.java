/*
 * Displays licence text and name passed in the launching intent, with a toolbar whose navigation
 * button closes the activity.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.widgets.CloseActivityListener;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.LicenceInfo;

public class LicenceInfoActivity extends BaseMailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required; without it the activity cannot show anything, so it fails at
        // once.
        final LicenceInfo licenceInfo = ((LicenceInfo) getIntent().getSerializableExtra("extra_licence_info"));
        if(licenceInfo == null) {
            throw new IllegalArgumentException("Caller should provide EXTRA_LICENCE_INFO");
        }
        setContentView(R.layout.licence_activity);
        ((TextView)findViewById(R.id.text)).setText(licenceInfo.getText());
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new CloseActivityListener(this));
        toolbar.setTitle(licenceInfo.getName());
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // This screen touches no mail folders, so the callback is not supported here.
        throw new UnsupportedOperationException();
    }
}
