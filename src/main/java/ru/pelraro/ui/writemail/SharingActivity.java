package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.AttachmentsFromIntentReader;

/**
 * Writes a new mail from what another app shares, or from a mailto link: recipients, subject,
 * text and files are read from the intent.
 */
public class SharingActivity extends FilledMailActivity {

    @Override
    protected Fragment createFragment() {
        NewMailParameters params = AttachmentsFromIntentReader.createProcessor(this).parseIntent(getIntent());
        Fragment fragment = new NewMailFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_new_mail_params", params);
        fragment.setArguments(args);
        return fragment;
    }
}
