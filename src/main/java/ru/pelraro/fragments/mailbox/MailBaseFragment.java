package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

/**
 * Base of the plain mail screens that talk to the data manager themselves, without access events.
 */
public class MailBaseFragment extends Fragment {
}
