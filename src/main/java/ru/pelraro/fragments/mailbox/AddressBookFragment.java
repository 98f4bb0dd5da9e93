/*
 * Shows the user's address book as a sorted list with sticky headers. A background loader merges
 * contacts from the app's own contact provider with the system contacts. onActivityCreated shows
 * any contacts already in the static cache at once, or a progress dialog if there are none, and
 * then starts loader 0. When the loader delivers, onContactsLoaded hides the dialog, fills the
 * adapter and replaces the cache. The cache is shared by all instances and outlives the fragment:
 * onDestroy cuts it to its first 100 entries, and removeContactsForAccount drops one account's
 * entries from it.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.fragments.adapter.ContactsAdapter;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.ui.AddressBookListener;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AddressBookFragment")
public class AddressBookFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Contact>> {

    private static final Log LOG = Log.forClass(AddressBookFragment.class);

    private ContactsAdapter adapter;
    private RecyclerView recyclerView;

    private AddressBookListener callbacks;
    private ProgressDialog progressDialog;

    /**
     * Static, so it survives across fragment instances and other classes can read it through
     * getCachedContacts; it is null until the first load finishes, and it holds the same list
     * object that was given to the adapter.
     */
    private static List<Contact> cachedContacts;

    private static void setCachedContacts(final List<Contact> cachedContacts) {
        AddressBookFragment.cachedContacts = cachedContacts;
    }

    /**
     * Removes in place every cached contact whose account equals the given one, keeping contacts
     * with a null account; it does nothing before the first load, and it uses the iterator's
     * remove so the list can change during the walk.
     */
    public static void removeContactsForAccount(String account) {
        if (cachedContacts != null) {
            Iterator<Contact> iter = cachedContacts.iterator();
            while (iter.hasNext()) {
                Contact c = iter.next();
                if (c.getAccount() != null && c.getAccount().equals(account)) iter.remove();
            }
        }
    }

    // keeps at most the first 100 cached contacts
    private static void trimCachedContacts() {
        // A null or empty cache is left as is; with 250 contacts the size is min(250, 100) = 100,
        // and the cache becomes a subList view of entries 0 to 99 of the same list.
        if (cachedContacts != null && cachedContacts.size() > 0) {
            int size = Math.min(cachedContacts.size(), 100);
            cachedContacts = cachedContacts.subList(0, size);
        }
    }

    public static List<Contact> getCachedContacts() {
        return cachedContacts;
    }

    public static AddressBookFragment newInstance() {
        return new AddressBookFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // AddressBookListener; the listener must be set here, before onCreateView builds the
        // adapter with it.
        callbacks = (AddressBookListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cached list puts earlier contacts on screen at once while the loader refreshes them;
        // only a visit with no cache shows the progress dialog.
        if (getCachedContacts() != null) {
            setAdapterContacts(getCachedContacts());
        } else {
            showProgressDialog();
        }
        // initLoader reuses an existing loader with id 0, for example after a configuration
        // change, so its kept list is redelivered instead of being queried again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Trimming here limits what the static cache keeps after the screen is gone; dismissing
        // the dialog keeps it from outliving its activity.
        trimCachedContacts();
        hideProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.address_book, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        adapter = new ContactsAdapter(getActivity(), callbacks);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Sticky section headers are driven by the adapter, and the second decoration adds space
        // above the first row and below the last.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
        int boundaryPadding = getResources().getDimensionPixelSize(R.dimen.list_boundary_padding);
        recyclerView.addItemDecoration(new BoundaryPaddingDecoration(boundaryPadding));
        setupToolbar(rootView);
        Flurry.logContactsView();

        return rootView;
    }

    private void setupToolbar(View rootView) {
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts);
        // The toolbar's navigation icon is read before setSupportActionBar and then reused as the
        // home-as-up indicator.
        Drawable drawable = toolbar.getNavigationIcon();
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        // Home closes the hosting activity; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each call creates a new dialog, and the field keeps only the latest one for
     * hideProgressDialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessageText(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Does nothing when no dialog was created, as when the cache let onActivityCreated skip
        // it, or when the dialog is already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setAdapterContacts(List<Contact> contacts) {
        // A null list leaves the adapter's current contents unchanged.
        if (contacts != null) {
            adapter.setContacts(contacts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new ContactLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        onContactsLoaded(loader, data);
    }

    /**
     * The dialog is hidden first, and then the adapter and the shared cache receive the same list;
     * an empty result also shows a short toast.
     */
    public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> data) {
        hideProgressDialog();
        setAdapterContacts(data);
        setCachedContacts(data);
        if (data.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.contacts_empty_addressbook), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //do nothing
    }


    /**
     * Background loader that merges local and system contacts, removes duplicates and sorts them.
     * It keeps its last result in contacts so that a restart redelivers that list instead of
     * querying again, and onReset clears the list.
     */
    private static class ContactLoader extends AsyncTaskLoader<List<Contact>> {

        private final Context context;
        /**
         * Last loaded list; null means the next onStartLoading triggers a fresh load.
         */
        private List<Contact> contacts = null;

        public ContactLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void deliverResult(List<Contact> data) {
            // Every result goes through deliverContacts, which keeps it and delivers it only while
            // the loader is started.
            deliverContacts(data);
        }

        @Override
        public List<Contact> loadInBackground() {
            return loadMergedContacts();
        }

        @Override
        public void onCanceled(List<Contact> data) {
            deliverCanceled(data);
        }

        public List<Contact> loadMergedContacts() {
            // Duplicates are removed through the HashSet, so the result depends on Contact's
            // equals and hashCode. Local contacts are added first, and addAll never replaces an
            // equal element already in the set, so on a tie the local entry is kept. The set's
            // order is thrown away; only ContactComparator decides the final order.
            HashSet<Contact> contactSet = new HashSet<>();
            contactSet.addAll(loadLocalContacts());
            contactSet.addAll(SystemContactsProviderHelper.getSystemContacts(context, false));
            // The list is also stored in the field so that onStartLoading can redeliver it later.
            contacts = new ArrayList<>(contactSet);
            contactSet.clear();
            Collections.sort(contacts, new ContactComparator());
            return contacts;
        }

        private List<Contact> loadLocalContacts() {
            List<Contact> result = null;

            // These column names must match the ones that contactFromCursor reads back.
            final String[] projections = {
                    "_id",
                    "email",
                    "name",
                    "lastname",
                    "display_name",
                    "account"
            };


            Cursor c = null;
            try {
                c = context.getContentResolver().query(Contact.CONTENT_URI, projections,
                        null, null, null);
                if (c != null) {
                    // The list is sized from the row count, and the loop walks from the first row
                    // until after the last, so an empty cursor adds nothing.
                    result = new ArrayList<>(c.getCount());
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        result.add(contactFromCursor(c));
                    }
                }
            } finally {
                // The cursor is closed even if converting a row throws.
                if (c != null) {
                    c.close();
                }
            }

            // A null cursor gives an empty list, so the caller's addAll never receives null.
            if (result == null) {
                result = new ArrayList<>();
            }

            return result;
        }

        private static Contact contactFromCursor(Cursor cursor) {
            // Columns are looked up by name for each row; a null database value comes back as a
            // null string. The fifth constructor argument is always 0 for local contacts.
            final String email = cursor.getString(cursor.getColumnIndex("email"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
            final String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            final String account = cursor.getString(cursor.getColumnIndex("account"));
            return new Contact(email, name, lastName, displayName, 0, account);
        }


        public void deliverContacts(List<Contact> contacts) {
            // The kept list is replaced even while the loader is stopped, so the next
            // onStartLoading can redeliver it.
            if (isReset() && contacts != null) {
                releaseContacts(contacts);
            }
            this.contacts = contacts;

            if (isStarted()) {
                super.deliverResult(contacts);
            }

            if (contacts != null) {
                releaseContacts(contacts);
            }

        }

        @Override
        protected void onStartLoading() {
            // A kept list is redelivered at once; otherwise forceLoad runs loadInBackground on a
            // worker thread.
            if (contacts != null) {
                deliverContacts(contacts);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancelling a running load sends its result to onCanceled instead of deliverResult.
            cancelLoad();
        }

        public void deliverCanceled(List<Contact> data) {
            super.onCanceled(data);
            releaseContacts(data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Any running load is cancelled before the kept list is dropped, so a later start
            // loads from scratch.
            onStopLoading();

            if (contacts != null) {
                releaseContacts(contacts);
                contacts = null;
            }
        }

        /**
         * Called for replaced, cancelled and reset lists; it does nothing here.
         */
        protected void releaseContacts(List<Contact> contacts) {
            //no need to release
        }
    }

    /**
     * A raw Comparator, hence the casts in compare; it orders contacts for display in the list.
     */
    private static class ContactComparator implements Serializable, Comparator {

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Object lhs, Object rhs) {
            return compareContacts((Contact)lhs, (Contact)rhs);
        }

        public int compareContacts(Contact contact1, Contact contact2) {
            // Last name is the primary key, and the display name is used when the last name is
            // null. For example, last name "Brown" sorts before a contact with no last name and
            // display name "carol", since "brown" < "carol" ignoring case; equal keys fall back to
            // the emails, also compared ignoring case.
            String l1 = contact1.getLastName() != null ? contact1.getLastName() : contact1.getDisplayName();
            String l2 = contact2.getLastName() != null ? contact2.getLastName() : contact2.getDisplayName();

            int result = l1.compareToIgnoreCase(l2);
            if (result == 0) {
                result = contact1.getEmail().compareToIgnoreCase(contact2.getEmail());
            }
            return result;
        }
    }

}
