/*
 * Loads an existing message and pre-fills the compose form from it. onCreateView wires the retry
 * controls and calls startLoadingMessage, which reads the header info from the arguments and sends
 * a LoadMessageEvent. That event issues the request and shows a progress dialog; on completion it
 * dismisses the dialog and calls onMessageLoaded. On success the message is stored, marked read if
 * unread, and populateFields fills recipients, subject and body unless a saved state exists; on
 * failure the retry block appears. Subclasses change the result through protected hooks such as
 * getInitialTo, getInitialCc, setBodyText, appendSignature, formatSubject and formatBody, and
 * isEmptyDraft compares the form against those same hooks.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.FilledMailActivity;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;

public abstract class BaseNewMailFragment extends NewMailFragment {

    /**
     * Stays null until a load succeeds; isEmptyDraft treats a null message as an empty draft.
     */
    protected MailMessageContent message;
    protected MailViewFragment.HeaderInfo headerInfo;
    protected EmailAddress[] toRecipients;
    protected EmailAddress[] ccRecipients;
    /**
     * Not assigned in this class, so it stays null unless a subclass sets it; populateFields
     * passes it on as is and concatArrays accepts null.
     */
    protected EmailAddress[] bccRecipients;
    protected String subject;
    protected String body;

    private View retryButton;
    private View retryBlock;
    private View unableToLoadMessage;
    /**
     * Kept from onCreateView so populateFields can skip overwriting fields that the framework
     * restores after recreation.
     */
    private Bundle savedState;

    /**
     * Returns a plain NewMailFragment whose arguments carry the parameters under the key that
     * startLoadingMessage reads.
     */
    public static NewMailFragment createFragment(NewMailParameters parameters) {
        NewMailFragment fragment = new NewMailFragment();
        fragment.setArguments(createArguments(parameters));
        return fragment;
    }

    protected static Bundle createArguments(NewMailParameters parameters) {
        // Capacity 1 matches the single entry stored under "extra_new_mail_params".
        Bundle arguments = new Bundle(1);
        arguments.putSerializable("extra_new_mail_params", parameters);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        View content = super.onCreateView(inflater, container, savedInstanceState);
        retryBlock = content.findViewById(R.id.retry_block);
        unableToLoadMessage = content.findViewById(R.id.unable_to_load_message);
        retryButton = content.findViewById(R.id.retry);
        // The error views start hidden; onMessageLoaded shows them only when a load fails.
        unableToLoadMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(retryClickListener);
        // A load starts on every view creation, including after recreation, where savedState stops
        // the results from replacing restored text.
        startLoadingMessage();
        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onViewStateRestored into the subject and body fields that
        // isEmptyDraft compares against.
        outState.putString("body", bodyField.getText().toString());
        outState.putString("subject", subjectField.getText().toString());
        super.onSaveInstanceState(outState);
    }

    protected void startLoadingMessage() {
        // Requires arguments holding NewMailParameters under this key; missing arguments end in an
        // exception here, before any request is sent.
        headerInfo = ((NewMailParameters)getArguments().getSerializable("extra_new_mail_params")).getHeaderInfo();
        loadMessage();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The second argument keeps the current value when the key is absent.
            subject = savedInstanceState.getString("subject", subject);
            body = savedInstanceState.getString("body", body);
        }
    }

    /**
     * Requires a loaded message, because every step reads from it.
     */
    protected void readInitialFields() {
        toRecipients = buildToRecipients();
        ccRecipients = buildCcRecipients();
        subject = message.getSubject();
        body = message.getBodyPlain();
    }

    private EmailAddress[] buildToRecipients() {
        boolean replyToAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        boolean fromDraft = ((FilledMailActivity) getActivity()).isFromDraft();
        return replyToAll && isSentByMe() && !fromDraft
                ? selectRecipient(
                EmailAddressParser.parse(message.getFromFull()), // from
                EmailAddressParser.parse(message.getTo()), // to
                EmailAddressParser.parse(message.getCC()), // cc
                 getLogin()
            )
                : EmailAddressParser.parse(getInitialTo());
    }

    private EmailAddress[] buildCcRecipients() {
        boolean replyToAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        boolean fromDraft = ((FilledMailActivity) getActivity()).isFromDraft();
        // Example: To [a, me] and Cc [b, a, me] become [a] and [b, a], and appending the Cc
        // entries missing from To gives [a, b].
        if (replyToAll && isSentByMe() && !fromDraft) {
            EmailAddress[] to = EmailAddressParser.parse(message.getTo());
            EmailAddress[] cc = EmailAddressParser.parse(message.getCC());
            String myLogin = getLogin();
            EmailAddress[] ccWithoutMe = removeAddress(cc, myLogin);
            return appendMissingAddresses(removeAddress(to, myLogin), ccWithoutMe);
        }
        return EmailAddressParser.parse(getInitialCc());
    }

    private boolean isSentByMe() {
        String myLogin = getLogin();
        // A substring check on the sender; selectRecipient also needs the login as a whole
        // address in from, to or cc.
        return message.getFrom().contains(myLogin)
                && (containsAddress(EmailAddressParser.parse(message.getFromFull()), myLogin)
                    || containsAddress(EmailAddressParser.parse(message.getTo()), myLogin)
                    || containsAddress(EmailAddressParser.parse(message.getCC()), myLogin));
    }

    /**
     * Returns "" unless both the link list and the group id are present; otherwise the result is a
     * files URI with the group id as its path.
     */
    protected String buildAttachLinksUrl() {
        Collection<AttachLink> attachLinks = message.getAttachLinksList();
        String attachLinkId = message.getAttachLinkGroupId();
        return (attachLinks != null && attachLinkId != null) ?
            buildAttachLinkUri(attachLinkId) : "";
    }

    private String buildAttachLinkUri(String linkId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.files_default_scheme));
        builder.authority(getString(R.string.files_default_host));
        // The id becomes the single path segment, which Uri.Builder encodes.
        builder.appendPath(linkId);
        return builder.toString();
    }

    protected void populateFields() {
        readInitialFields();
        // Fields are filled only on first creation; after recreation the views keep their restored
        // text and focus.
        if (savedState == null) {
            addRecipients(toRecipients, toField);
            addRecipients(ccRecipients, copyField);
            addRecipients(bccRecipients, blindCopyField);
            // The combined field gets cc and bcc together; either may be null.
            addRecipients(concatArrays(ccRecipients, bccRecipients), copyBlindCopyField);
            setSubjectText(subject);
            setBodyText(body);
            requestInitialFocus();
        }
    }

    private void dismissLoadingDialog() {
        // Looks the dialog up by the tag that showLoadingDialog uses; dismissAllowingStateLoss
        // lets this work even after the state has been saved.
        ProgressDialog dialog = (ProgressDialog) getFragmentManager().findFragmentByTag("loading_progress_dialog");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    protected void fillInitialAttachments() {
        List<MailAttacheEntry> list = new ArrayList<>();
        // Each attachment becomes a virtual entry carrying its size, name, part id and thumbnail
        // flag; the list needs to be non-null to iterate.
        for (Attach attach : message.getAttachList()) {
            list.add(new MailAttacheEntryVirtual(attach.getFileSizeInBytes(), attach.getFullName(), attach.getPartId(),
                    attach.needShowThumbnail()));
        }
        attachmentsEditor.setInitialAttachSet(list);
    }

    void showLoadingDialog() {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        ProgressDialog dialog = new ProgressDialog();
        // Request code 132 is matched in onActivityResult, where RESULT_OK finishes the activity.
        dialog.setTargetFragment(this, 132);
        dialog.show(supportFragmentManager, "loading_progress_dialog");
    }

    private void loadMessage() {
        // The event's access method performs the request; its onComplete routes the command back
        // to onMessageLoaded.
        sendEvent(new LoadMessageEvent(this, headerInfo.getMessageId()));
    }

    void onMessageLoaded(GetMailMessageCmd cmd) {
        // On success, the error views are hidden and the body is shown before the fields are
        // filled, so a retry after a failure restores the normal layout.
        if (cmd.statusOK()) {
            bodyField.setVisibility(View.VISIBLE);
            retryBlock.setVisibility(View.GONE);
            unableToLoadMessage.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            message = cmd.getContent();
            markReadIfUnread();
            // readInitialFields also runs inside populateFields, so subclasses that
            // override it are called twice per load.
            readInitialFields();
            populateFields();
        } else {
            boolean internetIsConnected = NetworkUtils.isNetworkAvailable(getActivity());
            // The toast says either that the operation failed or that the connection should be
            // restored, depending on whether a network is available.
            Toast.makeText(getActivity(), internetIsConnected ? R.string.operation_unsuccess : R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
            bodyField.setVisibility(View.GONE);
            retryBlock.setVisibility(View.VISIBLE);
            unableToLoadMessage.setVisibility(View.VISIBLE);
            // For a StringRefResult failure, only the error message and block appear, with no
            // retry button.
            if (!(cmd.getResult() instanceof CommandResult.StringRefResult)) {
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void markReadIfUnread() {
        if (headerInfo.isUnread()) {
            // UNREAD_UNSET clears the unread flag, and it is sent only when the header says the
            // message is unread.
            MarkMessageCommand.MARK_OPERATION markOp = MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET;
            sendEvent(new MailViewFragment.MarkMessageEvent(this, markOp, headerInfo.getMessageId()));
        }
    }

    protected void requestInitialFocus() {
        toField.requestFocus();
    }


    /**
     * Holds the message id in the field address and calls back into the owning fragment once the
     * request completes.
     */
    private static class LoadMessageEvent extends FragmentAccessEvent {

        private final String address;

        protected LoadMessageEvent(BaseNewMailFragment parent, String messageId) {
            super(parent);
            address = messageId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The loading dialog shows after the request is issued; handleLoadResult dismisses it
            // through dismissLoadingDialog.
            getDataManager().getMailMessage(holder, address, true, this, RequestInitiator.MANUAL);
            ((BaseNewMailFragment) getFragment()).showLoadingDialog();
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
           handleLoadResult((BaseNewMailFragment) fragment, cmd);
        }

        /**
         * Casts cmd to GetMailMessageCmd, so the command completing this event must be of that
         * type.
         */
        public void handleLoadResult(BaseNewMailFragment fragment, AbstractCommand cmd) {
            ((BaseNewMailFragment) getFragment()).dismissLoadingDialog();
            ((BaseNewMailFragment) getFragment()).onMessageLoaded((GetMailMessageCmd) cmd);
        }
    }

    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The body is shown again before reloading; a further failure hides it again in
            // onMessageLoaded.
            bodyField.setVisibility(View.VISIBLE);
            BaseNewMailFragment.this.loadMessage();
        }
    };

    protected String getInitialTo() {
        return message.getTo();
    }
    protected String getInitialCc() {
        return message.getCC();
    }
    protected void setSubjectText(String subject) {
        subjectField.setText(subject);
    }
    protected void setBodyText(String body) {
        // The body is shown with the result of appendSignature, so a subclass that drops the
        // signature overrides that hook.
        bodyField.setText(appendSignature(body), TextView.BufferType.SPANNABLE);
    }

    protected String appendSignature(String body) {
        // The builder is turned back into a String, so the result carries no spans.
        SpannableStringBuilder builder = new SpannableStringBuilder(body);
        builder.append(buildDefaultSignature());
        return builder.toString();
    }
    /**
     * Identity hooks that isEmptyDraft applies to the stored subject and body before comparing
     * them with the fields.
     */
    protected String formatSubject(String subject) {
        return subject;
    }

    protected String formatBody(String body) {
        return body;
    }

    @Override
    public boolean isEmptyDraft() {
        // Because || binds loosest, a null message alone makes the draft empty. Otherwise To, Cc,
        // subject and body must all match their initial values and the attachments must be
        // unedited.
        return message == null
                || sameAddresses(toField.getRecipientsText(), getInitialTo())
                && sameAddresses(copyField.getRecipientsText(), getInitialCc())
                && subjectField.getText().toString().equals(formatSubject(subject))
                && bodyField.getText().toString().equals(appendSignature(formatBody(body)))
                && !attachmentsEditor.isEdit();
    }

    private boolean sameAddresses(String currentAddresses, String initialAddresses) {
        // Comparison goes by email only and in order, so reordering counts as a change.
        EmailAddress[] old = EmailAddressParser.parse(initialAddresses);
        EmailAddress[] current = EmailAddressParser.parse(currentAddresses);
        // A different count means a change, with no email comparison needed.
        if (old.length != current.length) {
            return false;
        }
        for (int i = 0; i < old.length; i++) {
            if (!old[i].getEmail().equals(current[i].getEmail())) {
                return false;
            }
        }
        return true;
    }


    private static EmailAddress[] removeAddress(EmailAddress[] addresses, String address) {
        // Works on a copy, so the input array is untouched, and only the first exact match is
        // removed. The break after remove avoids the ConcurrentModificationException that
        // continuing the for-each loop would raise.
        List<EmailAddress> list = new ArrayList<>(Arrays.asList(addresses));
        for (EmailAddress emailAddress : list) {
            if (emailAddress.getEmail().equals(address)) {
                list.remove(emailAddress);
                break;
            }
        }
        return list.toArray(new EmailAddress[list.size()]);
    }

    /**
     * buildToRecipients calls this only after isSentByMe, which requires the login as a whole
     * address in from, to or cc, so one of the three lookups finds a match.
     */
    private static EmailAddress[] selectRecipient(EmailAddress from[], EmailAddress to[], EmailAddress cc[], String myAddress) {
        EmailAddress email = null;
        if (containsAddress(to, myAddress)) {
            email = to[indexOfAddress(to, myAddress)];
        } else if (containsAddress(cc, myAddress)) {
            email = cc[indexOfAddress(cc, myAddress)];
        } else {
            email = from[indexOfAddress(from, myAddress)];
        }
        return new EmailAddress[] { email };
    }

    private static int indexOfAddress(EmailAddress[] addresses, String address) {
        for (int i = 0; i < addresses.length; ++i) {
            // Matching is exact and case-sensitive on the email part alone; -1 means the address
            // is absent.
            if (addresses[i].getEmail().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    private static EmailAddress[] appendMissingAddresses(EmailAddress[] to, EmailAddress[] cc) {
        // Keeps the order of to and appends each cc entry whose email is not in to; repeats inside
        // cc itself are not filtered.
        List<EmailAddress> list = new ArrayList<>(Arrays.asList(to));
        for (EmailAddress email: cc) {
            if (!containsAddress(to, email.getEmail())) {
                list.add(email);
            }
        }
        return list.toArray(new EmailAddress[list.size()]);
    }

    private static boolean containsAddress(EmailAddress[] addresses, String myAddress) {
        return indexOfAddress(addresses, myAddress) != -1;
    }


    /**
     * Accepts nulls and empty arrays by returning the other input itself, so the result may be the
     * same array object. Example: lengths 2 and 3 give a new array of 5, with first at 0..1 and
     * second at 2..4, typed after first's component type.
     */
    private static <T> T[] concatArrays(T[] first, T[] second) {
        if (first == null && second == null) {
            return null;
        }
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        int length1  = first.length, length2 = second.length;
        if (length1 == 0) {
            return second;
        }
        if (length2 == 0) {
            return first;
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), length1 + length2);
        System.arraycopy(first, 0, result, 0, length1);
        System.arraycopy(second, 0, result, length1, length2);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 132 is the request code that showLoadingDialog sets as the dialog's target.
        if (requestCode == 132 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
