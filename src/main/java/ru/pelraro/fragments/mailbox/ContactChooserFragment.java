/*
 * Base screen for choosing address-book contacts and sending them a share command. Subclasses
 * supply the header text, the loader query, the share command and the failure message.
 * onCreateView shows a load dialog and starts loader 0, and the contacts it delivers fill a
 * ContactSelectAdapter whose observer keeps the send button, empty view and select-all item in
 * step with the selection. Tapping send checks that 1 to 100 contacts are selected, then posts a
 * ShareAppAccessEvent whose access step runs the share through the data manager and shows a
 * cancellable send dialog. When the command completes, the activity finishes on success or a toast
 * reports failure.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.ContactSelectAdapter;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.ProgressDialog;

public abstract class ContactChooserFragment extends AbstractAccessFragment implements LoaderManager.LoaderCallbacks {

    private ContactSelectAdapter contactsAdapter;
    private ListView contactsList;
    private Button sendButton;
    private View emptyView;
    /**
     * Taken from the MailApplication in onCreate, so it is set before any view or event code uses
     * it.
     */
    protected CommonDataManager dataManager;
    private ProgressDialog sendProgressDialog;
    private ProgressDialog loadProgressDialog;
    /**
     * Command of the most recent share, read by the send dialog's cancel listener when the user
     * backs out.
     */
    private AbstractCommand sendCommand;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reg_shar_chooser, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Select all is hidden while the list is empty; the adapter observer calls
        // invalidateOptionsMenu so this is re-run whenever the count changes.
        menu.findItem(R.id.toolbar_action_select_all).setVisible(contactsAdapter.getCount() != 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);
        sendButton = (Button) rootView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSelectedContacts();
            }
        });
        // The button and empty view must be found before setupContactList, because the observer
        // registered there writes to both.
        emptyView = rootView.findViewById(R.id.empty_view);
        setupToolbar(rootView);
        setupContactList(rootView);
        // The dialog is shown before initLoader because a cached result can be delivered straight
        // away, and onContactsLoaded dismisses this dialog.
        showLoadProgress();
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar, so the options menu inflates into it and its
        // up arrow arrives as android.R.id.home.
        toolbar.setTitle(resolveTitle());
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes a send or load dialog still on screen so it does not outlive the activity it was
        // built on.
        dismissSendProgress();
        dismissLoadProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.toolbar_action_select_all:
                // Marks every contact as selected; the adapter then drives the observer that
                // refreshes the send button count.
                contactsAdapter.setAllSelected(true);
                break;
            case android.R.id.home:
                // The up arrow closes the whole activity rather than navigating within it.
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    protected abstract String getHeaderText();

    private void setupContactList(View rootView) {
        contactsAdapter = new ContactSelectAdapter(getActivity());
        contactsList = (ListView) rootView.findViewById(R.id.contacts_list);
        View header = createHeader();
        // The header is added before setAdapter and as not selectable, so it takes list position 0
        // and each contact sits one position further down.
        contactsList.addHeaderView(header, null, false);
        contactsList.setAdapter(contactsAdapter);
        contactsList.setOnItemClickListener(itemClickListener);
        // Every adapter change, whether a new load or a toggle, now reruns the observer below.
        contactsAdapter.registerDataSetObserver(adapterObserver);
    }

    private View createHeader() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View header = inflater.inflate(R.layout.reg_share_chooser_header, null);
        TextView headerText = (TextView) header.findViewById(R.id.chooser_label);
        headerText.setText(getHeaderText());
        return header;
    }

    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The count is blank when nothing is selected; with 3 selected it is "3", and the
            // button reads the template filled with that value.
            String count = contactsAdapter.getSelectedContacts().isEmpty() ? "" : String.valueOf(contactsAdapter.getSelectedContacts().size());
            sendButton.setText(getString(R.string.reg_share_send_btn_template, count));
            // Sending is disabled at zero selections, while validateSelection still guards the
            // other bounds.
            sendButton.setEnabled(!contactsAdapter.getSelectedContacts().isEmpty());
            // With no contacts, the list and send button are hidden and the empty view takes their
            // place.
            sendButton.setVisibility(contactsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(contactsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            contactsList.setVisibility(contactsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            getActivity().invalidateOptionsMenu();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has one header view before the contacts
            Contact contact = contactsAdapter.getContact(position - 1);
            // Toggles the tapped contact, and notifyDataSetChanged makes the observer recount the
            // selection; tapping position 1 toggles contact 0.
            contact.setSelected(!contact.isSelected());
            contactsAdapter.notifyDataSetChanged();
        }
    };

    private String resolveTitle() {
        String title = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
        // A title passed in the launch intent, under a key held in a string resource, overrides
        // the default title.
        return title == null ? getString(R.string.reg_share_title) : title;
    }

    protected Bundle getLaunchExtras() {
        Intent intent = getActivity().getIntent();
        // Intent.getExtras returns null when the intent carries no extras, so callers must handle
        // null.
        return intent.getExtras();
    }

    protected void sendSelectedContacts() {
        // validateSelection returns true on error, so the event is sent only for 1 to 100 selected
        // contacts; with 101, only the toast appears.
        if (!validateSelection(contactsAdapter.getSelectedContacts())) {
            sendEvent(new ShareAppAccessEvent(this, contactsAdapter.getSelectedContacts()));
        }
    }

    /**
     * Static so it holds no implicit fragment reference; it reaches the fragment through
     * getFragment and through the fragment passed to onComplete.
     */
    private static class ShareAppAccessEvent extends FragmentAccessEvent {

        private final List<Contact> selectedContacts;

        protected ShareAppAccessEvent(ContactChooserFragment f, List<Contact> contacts) {
            super(f);
            this.selectedContacts = contacts;

        }

        @Override
        public void onComplete(Fragment f, AbstractCommand command) {
            ContactChooserFragment contactsChooserFragment = (ContactChooserFragment) f;
            handleResult(contactsChooserFragment, command);
        }

        @Override
        public void access(AccessCallBackHolder accesor) throws AccessibilityException {
            // The subclass builds the share command from the stored selection, and the data
            // manager runs it with this event as the completion callback.
            AbstractCommand command = getDataManager().shareApp(accesor, ((ContactChooserFragment) getFragment()).createShareCommand(selectedContacts), this);
            ((ContactChooserFragment) getFragment()).onShareStarted(command);
        }

        public void handleResult(ContactChooserFragment f, AbstractCommand command) {
            ((ContactChooserFragment) getFragment()).handleShareResult(command);
        }
    }

    private void handleShareResult(AbstractCommand command) {
        dismissSendProgress();
        // On a failed status the screen stays open with the selection intact, so the user can try
        // again.
        if (!ServerCommandBase.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), getFailureMessageId(), Toast.LENGTH_LONG).show();
        } else {
            // Success closes the chooser.
            getActivity().finish();
        }
    }

    private void onShareStarted(final AbstractCommand command) {
        showSendProgress(command);
    }

    // Returns true (after showing an error) when the selection is empty or too large.
    private boolean validateSelection(List<Contact> selectedContacts) {
        boolean result = true;
        if (selectedContacts.size() == 0) {
            Toast.makeText(ContactChooserFragment.this.getActivity(), R.string.reg_share_chooser_empty_error, Toast.LENGTH_SHORT).show();
        } else if (selectedContacts.size() > 100) {
            Toast.makeText(ContactChooserFragment.this.getActivity(), R.string.reg_share_chooser_exceed_error, Toast.LENGTH_SHORT).show();
        } else {
            result = false;
        }
        return result;
    }

    protected abstract AbstractCommand createShareCommand(List<Contact> selectedContacts);

    protected abstract int getFailureMessageId();

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // The callbacks are raw, so the result arrives as Object and is cast to the contact list
        // the loader produces.
        onContactsLoaded(loader, (List<Contact>) data);
    }

    public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> data) {
        dismissLoadProgress();
        contactsAdapter.setContacts((data));
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the adapter once the loader's data is no longer valid.
        contactsAdapter.clearContacts();
    }

    /**
     * AsyncTaskLoader that queries a content provider with the subclass's URI, projection,
     * selection and sort order. It keeps the last result in contacts so that a restart redelivers
     * it instead of querying again.
     */
    protected static abstract class ContactsLoader extends AsyncTaskLoader<List<Contact>> {

        private final Context context;
        /**
         * Cached result: null until the first query and again after onReset.
         */
        private List<Contact> contacts = null;

        public ContactsLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public List<Contact> loadInBackground() {
            return queryContacts();
        }

        protected abstract String getSortOrder();

        public List<Contact> queryContacts() {
            // No selection arguments are passed, so getSelection must embed any values it filters
            // on.
            Cursor cursor = context.getContentResolver().query(getContentUri(), getProjection(), getSelection(), null, getSortOrder());
            contacts = new ArrayList<Contact>();
            // A null cursor yields an empty list rather than null.
            if (cursor != null) {
                try {
                    contacts.addAll(readContacts(cursor));
                } finally {
                    // Closed in finally so the cursor is freed even when readContacts throws.
                    cursor.close();
                }
            }
            return contacts;
        }

        protected abstract Uri getContentUri();

        protected abstract String[] getProjection();

        protected abstract String getSelection();

        @Override
        public void deliverResult(List<Contact> contacts) {
            if (isReset() && contacts != null) {
                onContactsReleased(contacts);
            }
            List<Contact> oldContacts = contacts;
            // Caches the delivered list for onStartLoading to reuse.
            this.contacts = contacts;

            // Results reach the fragment only while the loader is started.
            if (isStarted()) {
                super.deliverResult(contacts);
            }
            if (oldContacts != null) {
                onContactsReleased(oldContacts);
            }
        }

        @Override
        protected void onStartLoading() {
            if (contacts != null) {
                deliverResult(contacts);
            } else {
                // With nothing cached, forceLoad runs loadInBackground on a worker thread.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        public void onCanceled(List<Contact> contacts) {
            super.onCanceled(contacts);
            // A result from a cancelled load still goes through the release hook.
            onContactsReleased(contacts);
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if(contacts != null) {
                onContactsReleased(contacts);
                // Dropping the cache makes the next start query the provider again.
                contacts = null;
            }
        }

        /**
         * Empty hook that subclasses may override to free anything tied to a list before it is
         * dropped.
         */
        protected void onContactsReleased(List<Contact> contacts) {
        }

        protected abstract Collection<Contact> readContacts(Cursor cursor);
    }

    private void showSendProgress(final AbstractCommand command) {
        // The dialog and its cancel listener are built once and later shows reuse them; the
        // listener cancels the command of the latest share.
        sendCommand = command;
        if (sendProgressDialog == null) {
            sendProgressDialog = new ProgressDialog(getActivity());
            sendProgressDialog.setProgressText(getString(R.string.sending));
            sendProgressDialog.setCanceledOnTouchOutside(false);
            sendProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    sendCommand.cancel();
                }
            });
        } else if(sendProgressDialog.isShowing()) {
                return;
        }
        sendProgressDialog.show();
    }

    private void dismissSendProgress() {
        if (sendProgressDialog != null && sendProgressDialog.isShowing()) {
            sendProgressDialog.dismiss();
        }
    }

    private void showLoadProgress() {
        // A new dialog is built on each call; it is the one onContactsLoaded and onDetach dismiss.
        loadProgressDialog = new ProgressDialog(getActivity());
        loadProgressDialog.setProgressText(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        loadProgressDialog.show();
    }

    private void dismissLoadProgress() {
        if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
            loadProgressDialog.dismiss();
        }
    }

    protected String getMessageType() {
        // Null when the launching intent has no "msg_type" extra.
        return getActivity().getIntent().getStringExtra("msg_type");
    }

    protected MailboxContext getMailboxContext() {
        return dataManager.getMailboxContext();
    }
}
