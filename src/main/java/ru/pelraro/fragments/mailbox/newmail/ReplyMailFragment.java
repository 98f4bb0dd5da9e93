/*
 * Composes a reply to a loaded message. The body is shown without a signature, and the original
 * attachments are copied into the attachment editor. The navigation selection is cleared or set
 * depending on whether any attachments exist, and sending goes through DraftSendMailFactory with
 * the loaded message id. The draft counts as empty while offline or before the message has loaded.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersFactory;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.NetworkUtils;

/**
 * Отправка ответа на сообщение
 */
public class ReplyMailFragment extends BaseNewMailFragment {

    public static ReplyMailFragment newInstance(NewMailParameters newMailParameters) {
        ReplyMailFragment fragment = new ReplyMailFragment();
        fragment.setArguments(createArguments(newMailParameters));
        return fragment;
    }

    @Override
    public boolean isEmptyDraft() {
        // The ternary tests (offline || message == null), so either one makes the draft empty
        // without comparing fields; for example, offline with edits still gives true.
        return !NetworkUtils.isNetworkAvailable(getActivity()) || message == null ? true : super.isEmptyDraft();
    }

    @Override
    protected void setBodyText(String text) {
        // Ignores its argument and uses the body field. A body starting with "--\n" gets two
        // newlines in front, and because the field itself is updated, isEmptyDraft later compares
        // against the prefixed value.
        if (body != null && body.startsWith("--\n")) {
            body = "\n\n" + body;
        }
        bodyField.setText(new SpannableStringBuilder(body), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void readInitialFields() {
        super.readInitialFields();
        fillInitialAttachments();
        // No initial attachments clears the navigation selection, and any attachments select the
        // account navigation.
        if (attachmentsEditor.getInitialAttachmentsSet().size() == 0) {
            clearNavigationSelection();
        } else {
            selectAccountNavigation();
        }
    }

    @Override
    protected SendMailParametersFactory createSendCommand(ProgressDetachable accessCallBackHolder) {
        // Builds the send from the loaded message's id, so a message must have been loaded.
        return new DraftSendMailFactory<>(accessCallBackHolder, message.getId());
    }

    @Override
    protected String appendSignature(String text) {
        return text;
    }

    @Override
    protected void refreshAttachmentsUi() {
        super.refreshAttachmentsUi();
        if (attachmentsEditor.getInitialAttachmentsSet().size() == 0) {
            clearNavigationSelection();
        } else {
            selectAccountNavigation();
        }
    }

}
