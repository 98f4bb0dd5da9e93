/*
 * Drives the compose-mail screen. It builds four recipient fields, a subject, a body seeded with
 * the account signature and a horizontal attachment gallery, and it saves and restores recipients,
 * header state and attachments through the instance-state bundle. Attachments come from a file
 * browser, a media browser or any app answering a get-content request; each returns through
 * onActivityResult to the AttachmentsEditor, whose change listener redraws the gallery and its
 * labels. Sending and draft saving share one path: image sizes are calculated, an optional scale
 * dialog answers with request 118 or 119, validations run, and then a SendMessageEvent or
 * SaveDraftEvent starts the data manager's send command under a progress dialog. The command's
 * result reaches handleSendResult, which finishes the activity on success. With several accounts
 * the action bar becomes an account list, and picking an entry swaps the login and the trailing
 * signature.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.text.BidiFormatter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.AttachProgressDialog;
import ru.pelraro.ctrl.dialogs.AttachScaleDialog;
import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.ctrl.dialogs.SendErrorDialog;
import ru.pelraro.fragments.adapter.AttachDeleteAdapter;
import ru.pelraro.fragments.adapter.AttachmentSpacingDecoration;
import ru.pelraro.fragments.adapter.ComposeAccountAdapter;
import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.fragments.mailbox.AttachmentItemAnimator;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.ItemPopupWindow;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.attach.AttachmentsConverter;
import ru.pelraro.share.attach.AttachmentsFromIntentReader;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BackHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.FileExtensionUtils;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.log.Log;
import ru.pelraro.view.letterview.EditableLetterView;

@Log.LogConfig(level = Log.Level.D, tag = "NewMailFragment")
public class NewMailFragment extends AbstractAccessFragment implements BackHandler {

    private static final Log LOG = Log.forClass(NewMailFragment.class);

    /**
     * The four EMAIL_ codes each open the address book and decide which recipient field gets the
     * picked contact; FILE_GO_SELECT and CHANGE_ATTACH bring back attachments.
     */
    private static final int EMAIL_GO_CONTACT_SELECT = 1;
    private static final int FILE_GO_SELECT = 3;
    private static final int EMAIL_GO_CC_SELECT = 4;
    private static final int EMAIL_GO_BCC_SELECT = 8;
    private static final int EMAIL_GO_CC2_SELECT = 9;
    private static final int CHANGE_ATTACH = 7;

    /**
     * Kept so hideScaleProgress can dismiss the dialog that showScaleProgress added; null until
     * the first send or draft attempt.
     */
    private ProgressDialog scaleProgressDialog;
    private ItemPopupWindow attachPopup;
    /**
     * Current sending account. It is read from saved state or the mailbox profile in onCreate and
     * replaced when another account is picked in the action bar list; the signature and the title
     * are built from it.
     */
    private String login;
    /**
     * The signature text last written at the end of the body. It becomes null once the body no
     * longer ends with it, and after that account switches leave the body alone.
     */
    private String defaultSignature;
    private ComposeAccountAdapter accountAdapter;
    private MailApplication app;

    private RecyclerView attachmentsGallery;
    private TextView attachCountLabel;
    private TextView attachSizeLabel;

    protected EditText subjectField;
    protected EditText bodyField;
    protected CompoundLetterView toField;
    protected CompoundLetterView copyField;
    protected CompoundLetterView blindCopyField;
    protected CompoundLetterView copyBlindCopyField;
    protected AttachmentsEditor attachmentsEditor;
    protected AddressbookAutoCompleteAdapter addressbookAdapter;
    protected ErrorDialog attachSourceDialog;
    /**
     * Handed to the send builder's setCaptcha in fillSendParameters.
     */
    protected String sendAccount;
    protected SimpleAccessor accessor;
    protected CommonDataManager dataManager;

    private boolean needsAddressbookRefresh = true;
    private ViewGroup rootView;
    private AttachDeleteAdapter attachmentsAdapter;

    /**
     * Opens the address book; requestCode tells onActivityResult which recipient field receives
     * the chosen contact.
     */
    private void startAddressBook(int requestCode) {
        Intent intent = new Intent(getActivity(), AddressBookActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The gallery, its label and the divider are hidden together when the editor holds no
     * attachments, and shown together otherwise.
     */
    private void updateAttachmentsVisibility() {
        boolean noAttachments = attachmentsEditor.getAttachments().size() == 0;
        attachmentsGallery.setVisibility(noAttachments ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.attachments_label).setVisibility(noAttachments ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.gray_line_divider3).setVisibility(noAttachments ? View.GONE : View.VISIBLE);
    }

    /**
     * Shared by all four recipient fields: after a token is added, focus jumps to the view named
     * by the field's nextFocusDown id. The focus request is posted, so it runs after the current
     * token event has finished rather than inside it.
     */
    private EditableLetterView.TokenListener nextFocusListener = new EditableLetterView.TokenListener() {
        @Override
        public void onTokenAdded(final View v) {
            int nextFocusDownId = v.getNextFocusDownId();
            if (nextFocusDownId != View.NO_ID) {
                final View nextFocusView = getView().findViewById(nextFocusDownId);
                if (nextFocusView != null) {
                    nextFocusView.post(new Runnable() {
                        @Override
                        public void run() {
                            nextFocusView.requestFocus();
                        }
                    });
                }
            }
        }
    };

    /**
     * The four add-button listeners differ only in the request code, which routes the address-book
     * result to the matching field.
     */
    CompoundLetterView.Listener toClickListener = new CompoundLetterView.Listener() {
        @Override
        public void onAddClick() {
            startAddressBook(EMAIL_GO_CONTACT_SELECT);
        }
    };

    CompoundLetterView.Listener copyClickListener = new CompoundLetterView.Listener() {
        @Override
        public void onAddClick() {
            startAddressBook(EMAIL_GO_CC_SELECT);
        }
    };

    CompoundLetterView.Listener blindCopyClickListener = new CompoundLetterView.Listener() {
        @Override
        public void onAddClick() {
            startAddressBook(EMAIL_GO_BCC_SELECT);
        }
    };

    CompoundLetterView.Listener copyBlindCopyClickListener = new CompoundLetterView.Listener() {
        @Override
        public void onAddClick() {
            startAddressBook(EMAIL_GO_CC2_SELECT);
        }
    };

    /**
     * Deleting in the gallery only records the removal in the editor, which owns the attachment
     * list; the gallery itself is rebuilt from the editor in refreshAttachmentsUi.
     */
    AttachDeleteAdapter.OnDeleteListener attachRemoveListener = new AttachDeleteAdapter.OnDeleteListener() {
        @Override
        public void onDeleteClick(MailAttacheEntry attach) {
            attachmentsEditor.rememberRemovedAttachmentIndex(attach);
        }
    };

    /**
     * Registered on every AttachmentsEditor this fragment creates, including the one rebuilt in
     * restoreAttachments, so editor changes redraw counts, sizes and the gallery.
     */
    private final AttachmentsEditor.OnAttachChangedListener attachChangedListener = new AttachmentsEditor.OnAttachChangedListener() {
        @Override
        public void onChanged() {
            refreshAttachmentsUi();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the shared data manager used for the profile, accounts,
        // sync and sending.
        app = (MailApplication) getActivity().getApplicationContext();
        dataManager = app.getDataManager();

        // A recreated fragment keeps the account chosen before, which can differ from the
        // profile's login after an account switch. A fresh one starts with the profile's login, or
        // with null when there is no profile.
        if (savedInstanceState != null) {
            setLogin(savedInstanceState.getString("current_login"));
        } else {
            MailboxProfile profile = dataManager.getMailboxContext().getProfile();
            setLogin(profile == null ? null : profile.getLogin());
        }
        // Needed so onCreateOptionsMenu runs and inflates the send action.
        setHasOptionsMenu(true);
        // Queues the auth check; see CheckAuthAccessEvent.
        subscribeAccess();
        requestContactsSync();
        Activity activity = getActivity();
        // Sets the opening animation pair; onPause sets the matching closing pair.
        activity.overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
    }

    /**
     * Requests an expedited manual contact sync for the profile's login; without a profile nothing
     * is requested.
     */
    private void requestContactsSync() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "com.my.mail");
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            dataManager.requestSync(account, ContactsContract.AUTHORITY, bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        trackScreenOpen();
        setSoftInputAdjust();
        // rootView must be set first, because setupHeader, setupAttachments and restoreState all
        // look views up through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.mailedit, container, false);
        setupHeader();
        setupActionBar();

        toField = (CompoundLetterView) rootView.findViewById(R.id.to);
        toField.setChangedListener(toClickListener);
        toField.setTokenListener(nextFocusListener);

        // One address-book adapter is shared by the To, Cc, Bcc and combined copy fields.
        addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
        toField.setAddressAdapter(addressbookAdapter);
        setupRecipientField(toField);

        copyField = (CompoundLetterView) rootView.findViewById(R.id.copy);
        copyField.setChangedListener(copyClickListener);
        copyField.setTokenListener(nextFocusListener);
        copyField.setAddressAdapter(addressbookAdapter);
        setupRecipientField(copyField);

        blindCopyField = (CompoundLetterView) rootView.findViewById(R.id.blind_copy);
        blindCopyField.setChangedListener(blindCopyClickListener);
        blindCopyField.setTokenListener(nextFocusListener);
        blindCopyField.setAddressAdapter(addressbookAdapter);
        setupRecipientField(blindCopyField);

        copyBlindCopyField = (CompoundLetterView) rootView.findViewById(R.id.copy_blind_copy);
        copyBlindCopyField.setChangedListener(copyBlindCopyClickListener);
        copyBlindCopyField.setTokenListener(nextFocusListener);
        copyBlindCopyField.setAddressAdapter(addressbookAdapter);
        // The combined copy field never goes through setupRecipientField, so its add button stays
        // hidden instead of following focus.
        copyBlindCopyField.setButtonVisible(false);

        setupAttachments();

        subjectField = (EditText) rootView.findViewById(R.id.subject);
        // With one account the title is plain text, so it can mirror the subject while the subject
        // has focus. With several accounts the title gives way to the account list, and no watcher
        // is added.
        if (!hasMultipleAccounts()) {
            SubjectWatcher subjectWatcher = new SubjectWatcher();
            subjectField.addTextChangedListener(subjectWatcher);
            subjectField.setOnFocusChangeListener(subjectWatcher);
        }

        bodyField = (EditText) rootView.findViewById(R.id.mailbox_create_new_body);
        // The body starts as just the signature; isEmptyDraft later compares the body against this
        // same text.
        defaultSignature = buildDefaultSignature();
        bodyField.setText(defaultSignature);

        View view = rootView.findViewById(R.id.scrollview);
        // Returning false leaves every touch to the scroll view's own handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        View addAttachBtn = rootView.findViewById(R.id.add_attach_btn);
        addAttachBtn.setOnClickListener(new AddAttachClickListener());
        // Runs last because it fills the recipient fields and the attachment adapter created
        // above.
        restoreState(savedInstanceState);
        return rootView;
    }

    /**
     * Hides the add button at first; the focus listener then shows it only while the field has
     * focus.
     */
    public void setupRecipientField(CompoundLetterView view) {
        view.setButtonVisible(false);
        view.setFocusChangeListener(new CompoundLetterFocusListener(view));
    }

    /**
     * On gaining focus the title shows the subject typed so far; on losing it the account title or
     * account list is restored.
     */
    private void updateTitleFocus(boolean focus) {
        if (focus) {
            android.support.v7.app.ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(subjectField.getText().toString());
        } else {
            updateActionBarTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.newmail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home either closes the screen or asks about saving a draft, the send item starts the send
     * path, and everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                handleClose();
                break;
            }

            case R.id.toolbar_action_send: {
                onSendClicked();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Gives the header view the ids of the views it manages, then binds them; bindViews is called
     * only after all five ids are set.
     */
    private void setupHeader() {
        NewMailHeaderView headerView = (NewMailHeaderView) rootView.findViewById(R.id.header);
        headerView.setToViewId(R.id.copy);
        headerView.setCcViewId(R.id.blind_copy);
        headerView.setBodyViewId(R.id.copy_blind_copy);
        headerView.setToggleViewId(R.id.to);
        headerView.setHeaderViewId(R.id.gray_line_divider_4);

        headerView.bindViews();
    }

    protected void setupActionBar() {
        updateActionBarTitle();
    }

    /**
     * Does nothing while no login is known. A new account adapter is built on every call. With
     * more than one account the title is hidden and the adapter becomes a dropdown list
     * preselected at the current login's row; otherwise the login is shown as a plain title.
     */
    protected void updateActionBarTitle() {
        String login = getLogin();
        if (login != null) {
            android.support.v7.app.ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            accountAdapter = new ComposeAccountAdapter(getActivity());
            if (hasMultipleAccounts()) {
                int position = accountAdapter.findPosition(login);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setListNavigationCallbacks(accountAdapter, new AccountNavigationListener(login));
                actionBar.setSelectedNavigationItem(position);
            } else {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setTitle(login);
            }
        }
    }

    /**
     * Remembers the login shown before each selection, so the bcc field can be told to swap that
     * address for the newly picked one.
     */
    class AccountNavigationListener implements ActionBar.OnNavigationListener {
        private String previousLogin;

        public AccountNavigationListener(String login) {
            this.previousLogin = login;
        }

        @Override
        public boolean onNavigationItemSelected(int pos, long id) {
            // The picked row's login, as getLogin still returns the previous account until
            // setLogin runs below.
            String newLogin = accountAdapter.getItem(pos).getLogin();
            blindCopyField.replaceRecipient(previousLogin, newLogin);
            // Updated so the next switch replaces the address that was just inserted.
            previousLogin = newLogin;
            MailboxProfile profile = (MailboxProfile) accountAdapter.getItem(pos);
            setLogin(profile.getLogin());
            accountAdapter.setSelectedPosition(pos);
            // Swaps the trailing signature for the new account's signature, but only while the
            // body still ends with the old one.
            replaceSignature();
            return true;
        }
    }

    /**
     * True only for two or more accounts.
     */
    private boolean hasMultipleAccounts() {
        return dataManager.getAccounts().size() > 1;
    }

    /**
     * The adapter starts empty; restoreAttachments or the change listener fill it. Visibility is
     * set right away so an empty gallery is hidden from the start, and the layout manager makes
     * the gallery scroll horizontally.
     */
    private void setupAttachments() {
        attachmentsGallery = (RecyclerView) rootView.findViewById(R.id.attachments_gallery);

        attachmentsEditor = new AttachmentsEditor();
        attachCountLabel = (TextView) rootView.findViewById(R.id.mailbox_attach_count_label);
        attachSizeLabel = (TextView) rootView.findViewById(R.id.mailbox_attach_size_label);
        attachmentsAdapter = new AttachDeleteAdapter(getActivity(), new ArrayList<MailAttacheEntry>(), attachRemoveListener);
        attachmentsEditor.setOnAttachChangedListener(attachChangedListener);

        updateAttachmentsVisibility();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        attachmentsGallery.setItemAnimator(new AttachmentItemAnimator());

        attachmentsGallery.addItemDecoration(new AttachmentSpacingDecoration(getActivity()));
        attachmentsGallery.setLayoutManager(layoutManager);
        attachmentsGallery.setAdapter(attachmentsAdapter);
    }

    /**
     * Without saved state this is a new compose, so only the bcc-self address is added. With saved
     * state, the header expansion, all four recipient lists and the attachments come back under
     * the same keys that onSaveInstanceState wrote.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean ccBccVisible = savedInstanceState.getBoolean("cc_bcc_visible");
            NewMailHeaderView headerView = (NewMailHeaderView) rootView.findViewById(R.id.header);
            headerView.setExpanded(ccBccVisible);

            restoreRecipients(savedInstanceState, "to", toField);
            restoreRecipients(savedInstanceState, "cc", copyField);
            restoreRecipients(savedInstanceState, "bcc", blindCopyField);
            restoreRecipients(savedInstanceState, "cc_bcc", copyBlindCopyField);
            restoreAttachments(savedInstanceState);
        } else {
            addOwnAddressRecipient();
        }
    }

    /**
     * Each saved entry is an address string that is parsed again. One string may yield several
     * addresses, and each of them is added; a missing key leaves the field unchanged.
     */
    private void restoreRecipients(Bundle savedInstanceState, String key, CompoundLetterView view) {
        List<String> recipients = savedInstanceState.getStringArrayList(key);
        if (recipients != null) {
            for (String address : recipients) {
                EmailAddress[] parsedAddresses = EmailAddressParser.parse(address);
                addRecipients(parsedAddresses, view);
            }
        }
    }

    /**
     * Replaces the editor built in setupAttachments with one rebuilt from the saved state, so the
     * change listener has to be registered again on it. The adapter first receives the added
     * attachments, then refreshAttachmentsUi resets it from getAttachments together with the
     * labels.
     */
    private void restoreAttachments(Bundle inState) {
        AttachmentsEditor.State attachState = (AttachmentsEditor.State) inState.getSerializable("attachments_editor_state");
        if (attachState != null) {
            attachmentsEditor = new AttachmentsEditor(attachState);
            attachmentsEditor.setOnAttachChangedListener(attachChangedListener);
            attachmentsAdapter.setItems(attachmentsEditor.getAddedAtachments());
            refreshAttachmentsUi();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the closing animation pair, matching the opening pair set in onCreate.
        getActivity().overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

    /**
     * Works only while defaultSignature is known. Example: the body "Hi\n\n--\nOld" with the old
     * signature "\n\n--\nOld" becomes "Hi\n\n--\nNew". If the user typed after the signature, the
     * suffix no longer matches, defaultSignature becomes null, and later account switches stop
     * touching the body.
     */
    private void replaceSignature() {
        if (defaultSignature != null) {
            final String newSignature = buildDefaultSignature();

            String body = bodyField.getText().toString();
            String newBody = replaceSuffixValue(body, defaultSignature, newSignature);

            if (newBody == null) {
                defaultSignature = null;
            } else {
                defaultSignature = newSignature;
                bodyField.setText(newBody);
            }
        }
    }

    /**
     * Hook over replaceSuffix so subclasses can change how the signature is swapped.
     */
    protected String replaceSuffixValue(String text, String from, String to) {
        return replaceSuffix(text, from, to);
    }

    /**
     * Returns text with the trailing from replaced by to, or null when text does not end with
     * from. lastIndexOf finds the last occurrence, and it counts only if it starts at text length
     * minus from length. For a text of length 10 and a from of length 8, that index must be 2.
     */
    private static String replaceSuffix(String text, String from, String to) {
        int lastIndex = text.lastIndexOf(from);
        if (lastIndex > -1 && lastIndex == text.length() - from.length()) {
            text = text.substring(0, lastIndex) + to;
            return text;
        } else {
            return null;
        }
    }

    protected static String replaceFirstLine(String text, String from, String to) {
        String result = null;
        int firstPos = text.indexOf(from);
        if (firstPos == -1 || (firstPos > 0 && text.charAt(firstPos - 1) != '\n')) {
            return result;
        }
        int lastPos = firstPos + from.length();
        if (lastPos == text.length() - 1
                || lastPos < text.length() && (text.charAt(lastPos + 1) == ' ' || text.charAt(lastPos + 1) == '\n')) {
            text = text.replaceFirst(Pattern.quote(from), to);
            result = text;
        }
        return result;
    }

    /**
     * Adds nothing when addresses is null or there is no mailbox profile. Entries without an email
     * are skipped. The email is trimmed, and a blank name falls back to the trimmed email as the
     * display text.
     */
    protected void addRecipients(EmailAddress[] addresses, CompoundLetterView targetView) {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (addresses != null && profile != null) {
            for (EmailAddress address : addresses) {
                if (address.getEmail() != null) {
                    String name = TextUtils.isEmpty(address.getName()) ? address.getEmail().trim() : address.getName();

                    targetView.addItem(new StringPair(address.getEmail().trim(), name));
                }
            }
        }
    }

    /**
     * Only on a fresh compose with the bcc-self setting on: the login then goes into both the
     * blind copy field and the combined copy field.
     */
    private void addOwnAddressRecipient() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();

        if (profile != null && BaseSettingsActivity.isBccSelfEnabled(getActivity())) {
            blindCopyField.addItem(new StringPair(profile.getLogin()));
            copyBlindCopyField.addItem(new StringPair(profile.getLogin()));
        }
    }

    /**
     * Rebuilds from the editor's current list: the labels first, then a fresh copy for the
     * adapter, then visibility. Both labels turn red when the total size fails the size validator;
     * otherwise they take the normal label color.
     */
    protected void refreshAttachmentsUi() {
        ArrayList<MailAttacheEntry> attacheEntries = new ArrayList<>(attachmentsEditor.getAttachments());
        attachCountLabel.setText(MailViewFragment.formatAttachCount(getActivity(), attacheEntries));
        attachSizeLabel.setText(MailViewFragment.formatAttachSize(getActivity(), attacheEntries));

        attachmentsAdapter.setItems(new ArrayList<>(attachmentsEditor.getAttachments()));

        updateAttachmentsVisibility();

        boolean tooLong = validateAttachmentsSize().isError();
        attachSizeLabel.setTextColor(tooLong ? Color.RED : getResources().getColor(R.color.from_label));
        attachCountLabel.setTextColor(tooLong ? Color.RED : getResources().getColor(R.color.from_label));
    }

    /**
     * The message is formatted with 50, the same count that onSendClicked checks. The positive
     * button runs the caller's action, so sending can go ahead; the negative button only cancels
     * the dialog.
     */
    private ErrorDialog createTooManyAttachmentsDialog(DialogInterface.OnClickListener sendAnywayButton) {
        ErrorDialog.Builder builder = new ErrorDialog.Builder(getActivity());
        builder.setTitle(R.string.error)
                .setMessage(getString(R.string.new_letter_too_many_attachments, 50))
                .setCancelable(true)
                .setPositiveButton(R.string.new_letter_send, sendAnywayButton)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    private void dismissAttachPopupDialog() {
        if (attachSourceDialog != null) {
            attachSourceDialog.dismiss();
            attachSourceDialog = null;
        }
    }

    /**
     * Checks the editor's full size, not only the size of newly added files.
     */
    private UserDataValidator.Result validateAttachmentsSize() {
        return new AttachmentsSizeValidator().checkAttachmentsSize(attachmentsEditor.getFullSize());
    }

    /**
     * findFirstError reports the first failing result in this order, so a missing connection is
     * shown before any size, recipient or address problem.
     */
    protected List<UserDataValidator.Result> collectSendValidations() {
        List<UserDataValidator.Result> validations = new ArrayList<>();
        validations.add(validateInternetConnection());
        validations.add(validateAttachmentsSize());
        validations.add(validateRecipients());
        validations.add(validateEmailAddresses());
        return validations;
    }

    /**
     * Drafts skip the recipient check, so a draft can be saved without a To address; here the
     * address check also comes before the size check.
     */
    protected List<UserDataValidator.Result> collectDraftValidations() {
        List<UserDataValidator.Result> validations = new ArrayList<>();
        validations.add(validateInternetConnection());
        validations.add(validateEmailAddresses());
        validations.add(validateAttachmentsSize());
        return validations;
    }

    protected UserDataValidator.Result validateInternetConnection() {
        return new InternetConnectionValidator(getActivity()).validateConnection(null);
    }

    /**
     * Checks To, Cc and Bcc; the combined copy field is not passed in.
     */
    private UserDataValidator.Result validateEmailAddresses() {
        EmailAddressesValidator defaultEmailAddressesValidator = new EmailAddressesValidator();
        List<EmailAddress> to = toField.getRecipients();
        List<EmailAddress> cc = copyField.getRecipients();
        List<EmailAddress> bcc = blindCopyField.getRecipients();
        return defaultEmailAddressesValidator.validateRecipients(new EmailAddressesValidator.Recipients(to, cc, bcc));
    }

    /**
     * Only the To field is checked here.
     */
    protected UserDataValidator.Result validateRecipients() {
        return new RecipientsValidator().validateRecipients(toField.getRecipients());
    }

    protected void trackSend() {
        Flurry.logEditMessageSend();
    }

    /**
     * On the first failed validation a toast shows its message and any progress dialog is removed.
     * Otherwise a SendMessageEvent is queued, and its access method starts the actual send.
     */
    protected void trySend() {
        List<UserDataValidator.Result> results = collectSendValidations();
        UserDataValidator.Result error = findFirstError(results);
        if (error == null) {
            sendEvent(new SendMessageEvent(this));
        } else {
            Toast.makeText(getActivity(), error.getErrorMessage(getActivity()), Toast.LENGTH_LONG).show();
            dismissProgressDialog();
        }
    }

    /**
     * Returns null when every result passes, and also for an empty list.
     */
    @Nullable
    private UserDataValidator.Result findFirstError(List<UserDataValidator.Result> results) {
        UserDataValidator.Result error = null;
        for (UserDataValidator.Result result : results) {
            if (result.isError()) {
                error = result;
                break;
            }
        }
        return error;
    }

    /**
     * Called from SendMessageEvent.access once the command exists; the progress dialog receives
     * the Cancelable command.
     */
    void sendWithProgress(CharSequence title, Cancelable command) {
        showSendProgress(title.toString(), command);
        trackSend();
    }

    /**
     * Mirrors trySend, using the draft validations and a SaveDraftEvent.
     */
    private void trySaveDraft() {
        List<UserDataValidator.Result> results = collectDraftValidations();
        UserDataValidator.Result error = findFirstError(results);
        if (error == null) {
            sendEvent(new SaveDraftEvent(this));
        } else {
            Toast.makeText(getActivity(), error.getErrorMessage(getActivity()), Toast.LENGTH_LONG).show();
            dismissProgressDialog();
        }
    }

    /**
     * The body is sent as HTML with the html flag set, and recipients are passed as each field's
     * text form.
     */
    protected void fillSendParameters(SendMailParameters.SendMailBuilder builder) {
        builder.setAttachmentsEditor(attachmentsEditor).setTo(toField.getRecipientsText()).
                setSubject(subjectField.getText().toString()).
                setMessageBody(getBodyHtml()).setCaptcha(sendAccount).
                setCc(copyField.getRecipientsText()).setBcc(blindCopyField.getRecipientsText()).setHtml(true);
    }

    protected String getBodyText() {
        return bodyField.getText().toString();
    }

    /**
     * The plain body goes through Html.toHtml, which escapes markup characters and wraps the text
     * in paragraph tags; wrapHtmlBody then rewrites the first paragraph tag.
     */
    protected String getBodyHtml() {
        SpannableString spanned = new SpannableString(getBodyText());
        String bodyText = Html.toHtml(spanned);
        return wrapHtmlBody(bodyText);
    }

    /**
     * Direction follows the current locale: rtl when BidiFormatter reports a right-to-left
     * context, ltr otherwise. The lazy pattern replaces only the first tag starting with <p,
     * attributes included, with one that has a zero top margin and the dir attribute.
     */
    protected String wrapHtmlBody(String html) {
        boolean rtl = BidiFormatter.getInstance(getResources().getConfiguration().locale).isRtlContext();
        String dir = rtl ? "\"rtl\"" : "\"ltr\"";
        html = html.replaceFirst("<p.*?>", "<p style='margin-top: 0px;' " + "dir=" + dir + ">");
        return html;
    }

    /**
     * Hook used by SendMessageEvent.createBuilder; it receives the event's ProgressHandler so that
     * upload progress reaches this fragment.
     */
    protected SendMailParametersFactory createSendCommand(ProgressDetachable arbitrabl) {
        return new DraftSendMailCommand<>(arbitrabl, null);
    }

    String getLogin() {
        return login;
    }

    private void setLogin(String login) {
        this.login = login;
    }

    /**
     * The host must be a BaseMailActivity, and any other host fails fast with
     * IllegalArgumentException. The host's accessor is kept for later use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof BaseMailActivity)) {
            throw new IllegalArgumentException(activity + " must extends BaseMailActivity");
        }
        accessor = ((BaseMailActivity) activity).getAccessor();
    }

    /**
     * Queues an auth check; CheckAuthAccessEvent throws AccessibilityException when access is
     * missing.
     */
    private void subscribeAccess() {
        sendEvent(new CheckAuthAccessEvent(this));
    }

    /**
     * Each request code has its own branch. Most branches ignore non-OK results, but 117 treats
     * any non-OK answer as a refusal to save, and 118 and 119 only need data to be present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EMAIL_GO_CONTACT_SELECT
                || requestCode == EMAIL_GO_CC_SELECT
                || requestCode == EMAIL_GO_BCC_SELECT
                || requestCode == EMAIL_GO_CC2_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getStringExtra("contact_email");
                String displayName = data.getStringExtra("contact_display_name");

                // The adapter is rebuilt if it is missing, so that addExcludedEmail below has a
                // target.
                if (addressbookAdapter == null) {
                    refreshAddressbookAdapters();
                }

                // The picked address is excluded from autocompletion suggestions, and a blank
                // display name falls back to the address itself.
                if (address != null && !TextUtils.isEmpty(address)) {
                    addressbookAdapter.addExcludedEmail(address);
                    StringPair recipient = new StringPair(address, TextUtils.isEmpty(displayName) ? address : displayName);
                    if (requestCode == EMAIL_GO_CONTACT_SELECT) {
                        toField.addItem(recipient);
                        toField.requestFocus();
                    } else if (requestCode == EMAIL_GO_CC_SELECT) {
                        copyField.addItem(recipient);
                        copyField.requestFocus();
                    } else if (requestCode == EMAIL_GO_BCC_SELECT) {
                        blindCopyField.addItem(recipient);
                        blindCopyField.requestFocus();
                    } else if (requestCode == EMAIL_GO_CC2_SELECT) {
                        copyBlindCopyField.requestFocus();
                        copyField.addItem(recipient);
                    }
                }
            }
        } else if (requestCode == FILE_GO_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                // The file browser returns paths as a string list under EXT_FILE_SET. They become
                // attachment entries added to the editor, and then the gallery scrolls to the end.
                ArrayList<String> filePaths = data.getStringArrayListExtra("EXT_FILE_SET");
                ArrayList<MailAttacheEntry> attaches = AttachmentsConverter.fromPaths(filePaths);
                attachmentsEditor.rememberAddedAttachments(attaches);
                scrollToLastAttachment();
            }
        } else if (requestCode == CHANGE_ATTACH) {
            if (resultCode == Activity.RESULT_OK) {
                addAttachmentsFromIntent(data);
            }
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                // The media browser returns a HashSet rather than the ArrayList used by the file
                // browser, so it goes through fromSet.
                HashSet filePaths = (HashSet) data.getSerializableExtra("EXT_FILE_SET");
                ArrayList<MailAttacheEntry> attaches = AttachmentsConverter.fromSet(filePaths);
                attachmentsEditor.rememberAddedAttachments(attaches);
                scrollToLastAttachment();
            }
        } else if (requestCode == 117) {
            if (resultCode == Activity.RESULT_OK) {
                onSaveDraftConfirmed();
            } else {
                Flurry.logEditMessageCancel();
                getActivity().finish();
            }
        } else if (requestCode == 118) {
            if (data != null) {
                attachmentsEditor.setScaledAttachments((List) data.getSerializableExtra("extra_scaled_attachments"));
                trySend();
            }
        } else if (requestCode == 119) {
            if (data != null) {
                attachmentsEditor.setScaledAttachments((List) data.getSerializableExtra("extra_scaled_attachments"));
                trySaveDraft();
            }
        }
    }

    /**
     * Reads attachments from the returned intent; an empty result changes nothing. The gallery
     * scrolls only when attachments were already present before this addition.
     */
    private void addAttachmentsFromIntent(Intent data) {
        ArrayList<MailAttacheEntry> attachmentsList = AttachmentsFromIntentReader.createProcessor(getActivity()).parseIntent(data).getAttachments();
        if (attachmentsList.size() > 0) {
            boolean attachsWereAdded = attachmentsEditor.hasAttaches();
            attachmentsEditor.rememberAddedAttachments(attachmentsList);
            if (attachsWereAdded) {
                scrollToLastAttachment();
            }
        }
    }

    private void scrollToLastAttachment() {
        attachmentsGallery.scrollToPosition(attachmentsAdapter.getItemCount() - 1);
    }

    protected void trackScreenOpen() {
        Flurry.logEditMessageView();
    }

    /**
     * An untouched draft closes at once; anything else asks whether to save, and the answer comes
     * back as request 117.
     */
    private void handleClose() {
        dismissAttachPopup();
        if (isEmptyDraft()) {
            getActivity().finish();
        } else {
            showSaveDraftDialog();
        }
    }

    /**
     * Attachment extensions are logged before any check. More than 50 attachments bring up a
     * warning whose send button continues into the same scaled send; 50 or fewer go straight to
     * scaling.
     */
    private void onSendClicked() {
        logAttachments();
        if (attachmentsEditor.getAttachments().size() > 50) {
            dismissAttachPopupDialog();
            attachSourceDialog = createTooManyAttachmentsDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendWithScaledAttachmentsFor(118);
                }
            });

            attachSourceDialog.show();
            dismissProgressDialog();
        } else {
            sendWithScaledAttachmentsFor(118);
        }
    }

    /**
     * Sent from onCreate. It reports completion through onEventComplete only after the data
     * manager confirms auth access.
     */
    private static class CheckAuthAccessEvent extends FragmentAccessEvent<NewMailFragment> {

        protected CheckAuthAccessEvent(NewMailFragment f) {
            super(f);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().checkAuthAccessOrThrow();
            onEventComplete();
        }
    }

    private void dismissAttachPopup() {
        if (attachPopup != null) {
            attachPopup.dismiss();
        }
        attachPopup = null;
    }

    /**
     * The vertical offset is negative. With a 48-pixel anchor and a 12-pixel offset dimen, the
     * popup is shifted up by 60 pixels, so it opens over the button instead of below it.
     */
    private void showAttachPopup(View fromView) {
        Flurry.logEditMessageAttach();
        attachPopup = createAttachPopup();
        int verticalOffset = getResources().getDimensionPixelOffset(R.dimen.add_attach_dialog_anchor_offset);

        attachPopup.showAsDropDown(fromView, 0, -(verticalOffset + fromView.getHeight()));
    }

    /**
     * The popup lists the three attach sources, and its click listener dispatches the chosen one.
     */
    private ItemPopupWindow createAttachPopup() {
        List<ChoiceDialog.ChoiceItem> items = attachSourceItems();
        AttachSourceClickListener listener = new AttachSourceClickListener();
        return new ItemPopupWindow<>(getActivity(), items, listener);
    }

    /**
     * Dismisses the too-many-attachments dialog along with the view.
     */
    @Override
    public void onDestroyView() {
        dismissAttachPopupDialog();
        super.onDestroyView();
    }

    /**
     * Only added for a single account. Text changes update the title only while the subject has
     * focus.
     */
    private class SubjectWatcher implements TextWatcher, View.OnFocusChangeListener {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (subjectField.hasFocus()) {
                android.support.v7.app.ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
                actionBar.setTitle(s.toString());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            updateTitleFocus(hasFocus);
        }
    }

    /**
     * The dialog's maximum is the total size of the added attachments cast to int, which matches
     * the byte counts that updateAttachLoadingProgress feeds it. It is found later by the tag
     * progress_dialog.
     */
    @SuppressLint("NewApi")
    protected void showSendProgress(String title, Cancelable command) {
        AttachProgressDialog dialog = AttachProgressDialog.newInstance(title, (int) totalAttachmentsSize());
        dialog.setCommand(command);
        dialog.setTargetFragment(this, 100);
        getFragmentManager().beginTransaction().add(dialog, "progress_dialog").commitAllowingStateLoss();
    }

    /**
     * Does nothing when no progress dialog is found or when it is not showing.
     */
    private void dismissProgressDialog() {
        ProgressDialogFragment dialog = findProgressDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Success needs an OK status and a command that was not cancelled; then a toast appears and
     * the activity finishes. Every other outcome goes to showSendError.
     */
    private void handleSendResult(AbstractCommand cmd, int successMessageResId) {
        dismissProgressDialog();
        if (ServerCommandBase.statusOK(cmd.getResult()) && !cmd.isCancelled()) {
            Toast.makeText(getActivity(), successMessageResId, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            showSendError(cmd);
        }
    }

    /**
     * A wrapped result carries a description string, which is shown in a SendErrorDialog; any
     * other failure gets a generic toast.
     */
    private void showSendError(AbstractCommand cmd) {
        if (cmd.getResult() instanceof CommandResult.WrappedResult) {
            Object rawData = ((CommandResult.WrappedResult) cmd.getResult()).getValue();
            String description = (String) rawData;
            SendErrorDialog dialog = SendErrorDialog.newInstance(description);
            getFragmentManager().beginTransaction().add(dialog, "SendErrorDialog").commitAllowingStateLoss();
        } else {
            Toast.makeText(getActivity(), R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each non-null field gets a new adapter, and addressbookAdapter ends up pointing at the last
     * one created. Dropdowns are then reshown for fields that are focused and hold text.
     */
    private void refreshAddressbookAdapters() {
        if (toField != null) {
            addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            toField.setAddressAdapter(addressbookAdapter);
        }

        if (copyField != null) {
            addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            copyField.setAddressAdapter(addressbookAdapter);
        }

        if (blindCopyField != null) {
            addressbookAdapter = new AddressbookAutoCompleteAdapter(getActivity());
            blindCopyField.setAddressAdapter(addressbookAdapter);
        }
        showAutoCompleteDropdowns();

        if (needsAddressbookRefresh) {
            needsAddressbookRefresh = false;
        }
    }

    /**
     * Stops when the fragment has no activity or is detached. Each of the three fields shows its
     * dropdown only when it is focused and holds text.
     */
    private void showAutoCompleteDropdowns() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        AutoCompleteTextView toIn = toField.getAutoCompleteTextView();
        boolean hasText = toIn.getText().toString().length() != 0;
        if (hasText && toIn.isFocused()) {
            toIn.showDropDown();
        }

        AutoCompleteTextView copyIn = copyField.getAutoCompleteTextView();
        hasText = copyIn.getText().toString().length() != 0;
        if (hasText && copyIn.isFocused()) {
            copyIn.showDropDown();
        }

        AutoCompleteTextView bcopyIn = blindCopyField.getAutoCompleteTextView();
        hasText = bcopyIn.getText().toString().length() != 0;
        if (hasText && bcopyIn.isFocused()) {
            bcopyIn.showDropDown();
        }
    }

    /**
     * Attach sources offered in the popup. Each carries string ids for its title and tag plus a
     * drawable id, and the strings are resolved against the context given.
     */
    public enum SelectAttachActions implements ChoiceDialog.ChoiceItem {
        SELECT_FILE(R.string.mapp_attach_select_file, R.string.tag_attach_file, R.drawable.ic_add_attach_file),
        SELECT_IMAGE(R.string.mapp_attach_select_image, R.string.tag_attach_image_or_video, R.drawable.ic_add_attach_picture),
        SELECT_FROM_OTHER_APP(R.string.mapp_attach_select_from_another_app, R.string.tag_attach_by_external_app, R.drawable.ic_add_attach_app);

        private final int titleRes;
        private final int tagRes;
        private final int iconRes;

        SelectAttachActions(int titleRes, int tagRes, int iconRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
            this.iconRes = iconRes;
        }

        @Override
        public String getTitle(Context context) {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagRes);
        }

        @Override
        public int getIconResId() {
            return iconRes;
        }
    }

    /**
     * Closes the popup before launching the chosen source. The clicked row's item is cast to the
     * enum, so the popup must be built from SelectAttachActions values.
     */
    private class AttachSourceClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismissAttachPopup();
            SelectAttachActions item = (SelectAttachActions) parent.getItemAtPosition(position);
            onAttachActionSelected(item);
        }
    }

    /**
     * Each source opens its own activity with its own request code, and onActivityResult handles
     * the results.
     */
    private void onAttachActionSelected(SelectAttachActions item) {
        switch (item) {
            case SELECT_FILE:
                openFileBrowser();
                break;
            case SELECT_FROM_OTHER_APP:
                openGetContent();
                break;
            case SELECT_IMAGE:
                openMediaBrowser();
                break;
        }
    }

    private void openFileBrowser() {
        Intent intent = new Intent(getActivity(), MailFileBrowserActivity.class);
        // false lets files, not just folders, be picked.
        intent.putExtra("extra_only_folder", false);
        startActivityForResult(intent, FILE_GO_SELECT);
    }

    private void openMediaBrowser() {
        Intent intent = new Intent(getActivity(), MediaBrowserActivity.class);
        startActivityForResult(intent, 103);
    }

    /**
     * Any MIME type is accepted; addAttachmentsFromIntent parses the returned intent.
     */
    private void openGetContent() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
        intent.setType("*/*");
        startActivityForResult(intent, CHANGE_ATTACH);
    }

    private class AddAttachClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showAttachPopup(v);
        }
    }

    /**
     * Forwards upload progress from the send command to whichever NewMailFragment is attached. The
     * fragment reference is transient and cleared on detach, so progress that arrives while no
     * fragment is attached is dropped.
     */
    @Log.LogConfig(level = Log.Level.D, tag = "ProgressHandler")
    public static class ProgressHandler extends ProgressDetachable {
        private static final transient Log LOG = Log.forClass(ProgressHandler.class);

        private transient NewMailFragment fr;

        @Override
        protected void handleProgress(Object data) {
            // Casts the data to UploadProgress and passes its file name and byte count on.
            updateProgress((AttachmentsUploader.UploadProgress) data);
        }

        @Override
        public void onAttach(Object activity) {
            attachFragment((NewMailFragment) activity);
        }

        public ProgressHandler(NewMailFragment activity) {
            this.fr = activity;
        }

        protected void updateProgress(AttachmentsUploader.UploadProgress progress) {
            if (fr != null) {
                fr.updateAttachLoadingProgress(progress.getFileName(), progress.getBytes());
            }
        }

        @Override
        public void onDetach() {
            fr = null;
        }

        public void attachFragment(NewMailFragment a) {
            fr = a;
        }
    }

    /**
     * Queued by trySend. access builds send parameters through the fragment, asks the data manager
     * to start sending and shows progress. The result arrives in onComplete, where subclasses can
     * change the success message, and re-attaching the event also re-attaches its progress
     * handler.
     */
    @Log.LogConfig(level = Log.Level.D, tag = "SendMessageEvent")
    static class SendMessageEvent extends FragmentAccessEvent {
        private static final transient Log LOG = Log.forClass(SendMessageEvent.class);

        private final ProgressHandler progressHandler;

        @Override
        public void onAttach(Fragment activity) {
            attachFragment((NewMailFragment) activity);
        }

        @Override
        public void onAttach(Object activity) {
            attachFragment((NewMailFragment) activity);
        }

        @Override
        public void onComplete(Fragment fr, AbstractCommand cmd) {
            handleResult((NewMailFragment) fr, cmd);
        }

        /**
         * The progress handler is created here so that createBuilder can pass it to the fragment's
         * factory.
         */
        protected SendMessageEvent(NewMailFragment f) {
            super(f);
            progressHandler = new ProgressHandler((NewMailFragment) getFragment());
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The event itself is handed to the data manager along with the login, holder and
            // builder.
            SendMailParameters.SendMailBuilder builder = createBuilder();
            Cancelable sendCommand = getDataManager().startSendingMailMessage(((NewMailFragment) getFragment()).getLogin(), holder, builder, this);
            ((NewMailFragment) getFragment()).sendWithProgress(((NewMailFragment) getFragment()).getResources().getText(getProgressTitle()), sendCommand);
        }

        public void handleResult(NewMailFragment fr, AbstractCommand cmd) {
            fr.handleSendResult(cmd, getSuccessMessage());
        }

        /**
         * Plain sends use new parameters; SaveDraftEvent overrides this to use edit parameters.
         */
        protected SendMailParameters.SendMailBuilder selectBuilder(SendMailParametersFactory factory) {
            return factory.createNewParameters();
        }

        protected int getProgressTitle() {
            return R.string.mailbox_sending_message;
        }

        protected int getSuccessMessage() {
            return R.string.mapp_send_success;
        }

        /**
         * Returns false when the fragment is no longer added. Otherwise the task is cleared and
         * restarted with ClearTaskActivity, the current activity finishes, and true is returned.
         */
        @Override
        public boolean onCancelled() {
            if (!((NewMailFragment) getFragment()).isAdded()) {
                return false;
            }

            final FragmentActivity activity = ((NewMailFragment) getFragment()).getActivity();
            Intent intent = new Intent(activity, ClearTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }

        /**
         * Keeps the event and its progress handler pointing at the same fragment.
         */
        public void attachFragment(NewMailFragment activity) {
            super.onAttach(activity);
            progressHandler.attachFragment(activity);
        }

        /**
         * Detaches both, so neither keeps the old fragment.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            progressHandler.onDetach();
        }

        /**
         * Order matters: the factory comes from the fragment, the subclass picks the builder, and
         * then the fields are filled from the fragment's views.
         */
        private SendMailParameters.SendMailBuilder createBuilder() {
            SendMailParametersFactory factory = ((NewMailFragment) getFragment()).createSendCommand(progressHandler);
            SendMailParameters.SendMailBuilder builder = selectBuilder(factory);
            fillParameters(builder);
            return builder;
        }

        private void fillParameters(SendMailParameters.SendMailBuilder builder) {
            ((NewMailFragment) getFragment()).fillSendParameters(builder);
        }
    }

    /**
     * Same flow as SendMessageEvent, but with edit parameters and draft-specific progress and
     * success texts.
     */
    private static class SaveDraftEvent extends SendMessageEvent {

        protected SaveDraftEvent(NewMailFragment f) {
            super(f);
        }

        @Override
        protected SendMailParameters.SendMailBuilder selectBuilder(SendMailParametersFactory factory) {
            return factory.createEditParameters();
        }

        @Override
        protected int getProgressTitle() {
            return R.string.mapp_save_draft_progress;
        }

        @Override
        protected int getSuccessMessage() {
            return R.string.mapp_save_drafts_success;
        }
    }

    /**
     * The message shows the loading label and the file name, cut with an ellipsis to the message
     * view's width, and the progress is set to the byte count as an int. Skipped when the dialog
     * is gone or hidden.
     */
    private void updateAttachLoadingProgress(String fileName, long bytes) {
        ProgressDialogFragment dialog = findProgressDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView msgView = dialog.getMessageView();
            dialog.setMessage(getString(R.string.laoding_attachments_label) + "\n" + TextUtils.ellipsize(fileName, msgView.getPaint(), msgView.getWidth(), TextUtils.TruncateAt.END));
            dialog.setProgress((int) bytes);
        }
    }

    private ProgressDialogFragment findProgressDialog() {
        return (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress_dialog");
    }

    /**
     * Only added attachments count; entries from getInitialAttachmentsSet are not summed.
     */
    private long totalAttachmentsSize() {
        long size = 0;
        for (MailAttacheEntry entry : attachmentsEditor.getAddedAtachments()) {
            size += entry.getFileSizeInBytes();
        }
        return size;
    }

    /**
     * True only when the editor reports no edit, To and Cc are empty, the subject is empty and the
     * body equals the current account's default signature exactly.
     */
    public boolean isEmptyDraft() {
        return !attachmentsEditor.isEdit()
                && TextUtils.isEmpty(toField.getRecipientsText())
                && TextUtils.isEmpty(copyField.getRecipientsText())
                && bodyField.getText().toString().equals(buildDefaultSignature())
                && subjectField.getText().length() == 0;
    }

    protected String buildDefaultSignature() {
        return buildSignature(getActivity(), getLogin());
    }

    /**
     * Uses the general signature when login is empty and the per-login one otherwise, with a null
     * setting treated as empty. Example: a setting "Bob" gives "\n\n--\nBob", while a setting made
     * only of spaces gives an empty signature.
     */
    public static String buildSignature(Context context, String login) {
        String signature;
        if (TextUtils.isEmpty(login)) {
            signature = BaseSettingsActivity.getGeneralSubscript(context) == null ? "" : BaseSettingsActivity.getGeneralSubscript(context);
        } else {
            signature = BaseSettingsActivity.getSubscriptForLogin(context, login) == null ? "" : BaseSettingsActivity.getSubscriptForLogin(context, login);
        }
        return TextUtils.isEmpty(signature.trim()) ? "" : "\n\n--\n" + signature;
    }

    /**
     * The answer comes back through onActivityResult as request 117.
     */
    public void showSaveDraftDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(R.string.mapp_save_draft_progress, R.string.mapp_save_draft, R.string.yes, R.string.no);
        dialog.setTargetFragment(this, 117);
        getFragmentManager().beginTransaction().add(dialog, "save_draft").commitAllowingStateLoss();
    }

    /**
     * Marks the row for the current login as selected in the account adapter.
     */
    protected void selectAccountNavigation() {
        int position = accountAdapter.findPosition(getLogin());
        accountAdapter.setSelectedPosition(position);
    }

    /**
     * Selected position -1 leaves no row selected.
     */
    protected void clearNavigationSelection() {
        accountAdapter.setSelectedPosition(-1);
    }

    /**
     * Writes the keys that restoreState reads: the expansion flag, the four recipient lists as
     * address strings, the editor state and the current login. The attach popup is closed rather
     * than carried over.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        NewMailHeaderView headerView = (NewMailHeaderView) rootView.findViewById(R.id.header);
        boolean ccBccVisible = headerView.isExpanded();
        outState.putBoolean("cc_bcc_visible", ccBccVisible);
        outState.putStringArrayList("to", toAddressStrings(toField.getRecipients()));
        outState.putStringArrayList("cc", toAddressStrings(copyField.getRecipients()));
        outState.putStringArrayList("bcc", toAddressStrings(blindCopyField.getRecipients()));
        outState.putStringArrayList("cc_bcc", toAddressStrings(copyBlindCopyField.getRecipients()));
        outState.putSerializable("attachments_editor_state", attachmentsEditor.getState());
        outState.putString("current_login", getLogin());
        dismissAttachPopup();
        super.onSaveInstanceState(outState);
    }

    /**
     * Only closes the attach popup and returns false, so the back press is not consumed here.
     */
    @Override
    public boolean isBackHandled() {
        dismissAttachPopup();
        return false;
    }

    /**
     * Shows a field's add button only while that field has focus.
     */
    private static class CompoundLetterFocusListener implements View.OnFocusChangeListener {

        private CompoundLetterView letterView;

        public CompoundLetterFocusListener(CompoundLetterView view) {
            this.letterView = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            letterView.setButtonVisible(hasFocus);
        }
    }

    /**
     * Shared first step of sending (118) and saving a draft (119). The listener is registered as a
     * detachable so it can reach the fragment when the command ends. A progress dialog covers the
     * size calculation for the added attachments, which is queued through RequestArbitor.
     */
    private void sendWithScaledAttachmentsFor(int requestCode) {
        CalcAttachSizesListener listener = new CalcAttachSizesListener(this, requestCode);
        attachDetachable(listener);
        showScaleProgress();
        RequestArbitor.getInstance().enqueueServerCommand(new CalcImageAttachSizes(getActivity(), dataManager.getMailboxContext(), attachmentsEditor.getAddedAtachments()), (RequestArbitor.CompletionListener) listener);
    }

    /**
     * Kept in scaleProgressDialog so that hideScaleProgress can dismiss it later.
     */
    private void showScaleProgress() {
        scaleProgressDialog = ProgressDialog.newInstance((String) getResources().getText(R.string.send_mail_scale_image_attachments_progress));
        scaleProgressDialog.setTargetFragment(this, 132);
        getFragmentManager().beginTransaction().add(scaleProgressDialog, "scale_progress_dialog").commitAllowingStateLoss();
    }

    private void hideScaleProgress() {
        if (scaleProgressDialog != null) {
            scaleProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * The scale dialog is targeted with the same request code, so its answer returns to
     * onActivityResult as 118 or 119 carrying the scaled attachments.
     */
    private void showScaleDialog(CalcImageAttachSizes.AttachScalesData data, int request) {
        ChoiceDialog dialog;
        dialog = AttachScaleDialog.newInstance(R.string.scale_attach_dialog_title, data);
        dialog.setTargetFragment(this, request);
        getFragmentManager().beginTransaction().add(dialog, "compress_dialog").commitAllowingStateLoss();
    }

    /**
     * Popup order is file, image, then another app.
     */
    private List<ChoiceDialog.ChoiceItem> attachSourceItems() {
        return Arrays.asList(new ChoiceDialog.ChoiceItem[]{SelectAttachActions.SELECT_FILE,
                SelectAttachActions.SELECT_IMAGE, SelectAttachActions.SELECT_FROM_OTHER_APP});
    }

    /**
     * Carries the request code from sendWithScaledAttachmentsFor. When any attachment is marked,
     * the choice goes to the scale dialog; otherwise sending or draft saving continues directly.
     * The scale progress is hidden first, and the listener unregisters itself at the end.
     */
    private static class CalcAttachSizesListener extends DetachableCompleteListener {
        private final int requestCode;

        @Override
        public void onComplete(android.support.v4.app.Fragment fragment, AbstractCommand command) {
            handleResult((NewMailFragment) fragment, command);
        }

        public CalcAttachSizesListener(NewMailFragment f, int requestCode) {
            super(f);
            this.requestCode = requestCode;
        }

        public void handleResult(NewMailFragment f, AbstractCommand cmd) {
            ((NewMailFragment) getFragment()).hideScaleProgress();
            CalcImageAttachSizes.AttachScalesData data = (CalcImageAttachSizes.AttachScalesData) cmd.getResult();
            if (data.hasAnyMarked()) {
                ((NewMailFragment) getFragment()).showScaleDialog(data, requestCode);
            } else {
                if (requestCode == 118) {
                    ((NewMailFragment) getFragment()).trySend();
                } else if (requestCode == 119) {
                    ((NewMailFragment) getFragment()).trySaveDraft();
                }
            }
            ((NewMailFragment) getFragment()).removeDetachable(this);
        }
    }

    /**
     * Runs only when the editor has attachments. Extensions of initial and added attachments are
     * joined, each followed by a comma, so files with extension pdf and with none give
     * "pdf,no_ext,". The logged count covers added attachments only and is sent with the network
     * status.
     */
    private void logAttachments() {
        if (attachmentsEditor != null && attachmentsEditor.hasAttaches()) {
            StringBuilder attachesExtensions = new StringBuilder();
            for (MailAttacheEntry attache : attachmentsEditor.getInitialAttachmentsSet()) {
                attachesExtensions.append(getAttachExtension(attache)).append(",");
            }
            for (MailAttacheEntry attache : attachmentsEditor.getAddedAtachments()) {
                attachesExtensions.append(getAttachExtension(attache)).append(",");
            }

            Flurry.logSendAttachments(attachmentsEditor.getAddedAtachments().size(),
                    attachesExtensions.toString(),
                    FeedbackMailFragment.getNetworkStatus(getActivity().getApplicationContext()));
        }
    }

    private static String getAttachExtension(MailAttacheEntry attache) {
        String ext = FileExtensionUtils.getExtension(attache.getFullName());
        return TextUtils.isEmpty(ext) ? "no_ext" : ext;
    }

    /**
     * Stores each address's toString, which restoreRecipients parses back.
     */
    private static ArrayList<String> toAddressStrings(List<EmailAddress> addresses) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (EmailAddress address : addresses) {
            arrayList.add(address.toString());
        }
        return arrayList;
    }

    /**
     * Called for a yes answer in the save-draft dialog; it goes through the same scaling step as
     * sending, under 119.
     */
    public void onSaveDraftConfirmed() {
        Flurry.logEditMessageSaveDrafts();
        sendWithScaledAttachmentsFor(119);
    }

    /**
     * Resize mode makes the window shrink when the soft keyboard appears instead of panning.
     */
    private void setSoftInputAdjust() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
