/*
 * Loads a single mail message by id. newInstance stores the id in the fragment's arguments.
 * loadMessage wraps that id in an access event and sends it through sendEvent. When the event is
 * accessed, it asks the data manager for the message and passes the host activity as the
 * completion listener.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

public class MailMessageFragment extends AbstractAccessFragment implements MessageLoadable {

    public static MailMessageFragment newInstance(String mailId) {
        Bundle args = new Bundle();
        args.putString("arg_mail_id", mailId);
        MailMessageFragment fragment = new MailMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement RequestArbitor.CompletionListener, or this cast throws
     * ClassCastException.
     */
    private RequestArbitor.CompletionListener getCompletionListener() {
        return (RequestArbitor.CompletionListener) getActivity();
    }

    private String getMailId() {
        return getArguments().getString("arg_mail_id");
    }

    @Override
    public void loadMessage() {
        sendEvent(new MailMessageAccessEvent(this, getMailId()));
    }

    private static class MailMessageAccessEvent extends FragmentAccessEvent<MailMessageFragment> {

        private final String mailId;

        protected MailMessageAccessEvent(MailMessageFragment fragment, String mailId) {
            super(fragment);
            this.mailId = mailId;
        }

        @Override
        public void access(AccessCallBackHolder callBack) throws AccessibilityException {
            // getFragment's result is cast back to MailMessageFragment so the private listener
            // getter can be reached. The true flag and the STANDARD initiator are passed as they
            // stand.
            getDataManager().getMailMessage(callBack, mailId, true, ((MailMessageFragment)getFragment()).getCompletionListener(), RequestInitiator.STANDARD);
        }
    }
}
