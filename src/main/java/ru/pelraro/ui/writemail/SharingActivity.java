/*
 * Builds the mail parameters from the incoming intent with the reader's processor and opens them
 * in the draft-restore fragment. Everything else, including the fragment tag and the back
 * handling, comes from FilledMailActivity.
 */
package ru.pelraro.ui.writemail;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.newmail.DraftRestoreFragment;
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
        // DraftRestoreFragment fills recipients, subject, text and files from these parameters.
        return DraftRestoreFragment.newInstance(params);
    }
}
