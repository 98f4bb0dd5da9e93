/*
 * Reply-to-all variant of the reply screen. It prefills To and Cc with the original message's To
 * and Cc values instead of its reply-to address, and inherits the subject, body and sending
 * behaviour from ReplyFragment.
 */
package ru.pelraro.fragments.mailbox.newmail;

import ru.pelraro.share.NewMailParameters;

public class ReplyAllFragment extends ReplyFragment {

    @Override
    protected String getInitialTo() {
        return message.getTo();
    }

    @Override
    protected String getInitialCc() {
        return message.getCC();
    }

    public static ReplyFragment newInstance(NewMailParameters params) {
        // Declared as ReplyFragment, so callers get the reply type while the overrides above take
        // effect.
        ReplyFragment fragment = new ReplyAllFragment();
        fragment.setArguments(createArguments(params));
        return fragment;
    }
}
