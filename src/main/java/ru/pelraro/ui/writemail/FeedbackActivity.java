/*
 * A FilledMailActivity that changes only the fragment: the support-mail fragment, built without
 * reading the intent's action or extras.
 */
package ru.pelraro.ui.writemail;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.newmail.FeedbackMailFragment;

/**
 * Writes a mail to the app's support team.
 */
public class FeedbackActivity extends FilledMailActivity {

    @Override
    protected Fragment createFragment() {
        return FeedbackMailFragment.create();
    }
}
