/*
 * Lets the user pick, per mail account, which folders are checked in a push filter list, and
 * stores the ids of the unchecked ones as a string set in the default shared preferences. onCreate
 * starts an asynchronous folder query. When it completes, the folders are grouped by account
 * login, the checked lists are rebuilt from the stored sets, and one list section is built per
 * account; only then does the base class restore its state. The three maps share the same login
 * keys, and the adapter's sections follow the order of accountFolders, so the index-based loops in
 * the overrides reach the section of the matching account. A reserved copy of each stored set lets
 * a selection be snapshotted and later put back.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.MailItemAnimator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FoldersPushFilterActivity extends SocialPushFilterActivity {

	/**
	 * Maps each account login to its folders in query order, each folder mapped to its id as a
	 * string; LinkedHashMap keeps both the account order and the folder order, and the section
	 * indexes rely on that.
	 */
	private Map<String, Map<MailBoxFolder, String>> accountFolders;
	/**
	 * Per login, the preference keys for that account's stored set and for its reserved copy.
	 */
	private Map<String, PushFilterKeys> filterKeys;
	/**
	 * Per login, the ids of the checked folders; setupFolderSections passes each list to that
	 * account's FilterAdapter.
	 */
	private Map<String, List<String>> selectedFolders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three maps stay null until this query completes and bindFolders runs.
		startFoldersQuery();
	}

	/**
	 * The restore needs the folders, so it runs once the query has bound them.
	 */
	@Override
	protected void restoreState() {
	}

	private void startFoldersQuery() {
		Dao<MailBoxFolder, Integer> dao = MailContentProvider.getFoldersDao(this);
		QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
		FoldersQueryHandler foldersQueryHandler = new FoldersQueryHandler();
		Where where = queryBuilder.where();
		try {
			// Leave out the special folders that cannot be filtered
			where.and(where.ne("_id", MailBoxFolder.FOLDER_ID_DRAFTS), where.ne("_id", MailBoxFolder.FOLDER_ID_SENT), where.ne("_id", MailBoxFolder.FOLDER_ID_SPAM), where.ne("_id", MailBoxFolder.FOLDER_ID_TRASH), where.ne("_id", MailBoxFolder.FOLDER_ID_ALL_MAIL));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Sorts ascending by the folder's index column, which sets the order of the items in each
		// account section.
		queryBuilder.orderBy("index", true);
		// Token 0x001 is the one onQueryComplete matches; no cookie is passed.
		foldersQueryHandler.startQuery(dao, queryBuilder, 0x001, null);

	}

	/**
	 * Rebuilds all three maps from scratch, with an empty entry for every account the DataManager
	 * knows, then sorts each queried folder into its account's map.
	 */
	private void bindFolders(Collection aCollection) {
		accountFolders = new LinkedHashMap<>();
		filterKeys = new HashMap<>();
		selectedFolders = new HashMap<>();

		DataManager dataManager = ((MailApplication ) getApplicationContext()).getDataManager();
		for (MailboxProfile profile : dataManager.getAccounts()) {
			accountFolders.put(profile.getLogin(), new LinkedHashMap<MailBoxFolder, String>());
			selectedFolders.put(profile.getLogin(), new ArrayList<String>());
			filterKeys.put(profile.getLogin(), new PushFilterKeys(profile.getLogin()));

		}

		for (Object object : aCollection) {
			MailBoxFolder folder = (MailBoxFolder) object;
			Map<MailBoxFolder, String> foldersByAccount = accountFolders.get(folder.getAccountName());
			// Folders whose account name matches no current login are dropped.
			if (foldersByAccount != null) {
				// The id string is both the value stored in preferences and the item's title.
				foldersByAccount.put(folder, folder.getId().toString());
			}
		}
	}

	private void setupFolderSections() {
		FolderListAdapter adapter = new FolderListAdapter(this);

		// Builds one section per account, titled with the login, including accounts that have no
		// folders.
		for (String foldersKey : accountFolders.keySet()) {
			List<String> selected = selectedFolders.get(foldersKey);
			List<FilterItem> items = buildItems(foldersKey);
			FilterAdapter filterAdapter = new FilterAdapter(this, items, selected);
			adapter.addSection(new MailItemAnimator.Section2(foldersKey, filterAdapter, true));
		}
		setListAdapter(adapter);
	}

	/**
	 * account must be a key of accountFolders; the items keep the query order.
	 */
	private List<FilterItem> buildItems(String account) {
		List<FilterItem> items = new ArrayList<>();

		Map<MailBoxFolder, String> map = accountFolders.get(account);
		Set<Map.Entry<MailBoxFolder, String>> entries = map.entrySet();
		for (Map.Entry<MailBoxFolder, String> m : entries) {
			items.add(new FolderFilterItem(m.getKey(), m.getValue()));
		}
		return items;
	}

	/**
	 * Returns true as soon as one account's stored set lacks any of its folder ids, meaning at
	 * least one folder is checked. Example: folders 1,2,3 with stored {2,3} gives true. Stored
	 * {1,2,3} for every account gives false, and so does an account with no folders.
	 */
	@Override
    boolean hasCheckedItems() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		for (String s : filterKeys.keySet()) {
			Set<String> selectedSet = preferences.getStringSet(filterKeys.get(s).getKey(), Collections.<String>emptySet());
			Collection<String> source = accountFolders.get(s).values();
			if (!selectedSet.containsAll(source)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each account, stores every folder id minus the checked ones. Example: folders 1,2,3 with
	 * only 1 checked stores {2,3}. commit writes synchronously.
	 */
	@Override
	protected void saveCheckedSelection() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		for (String s : selectedFolders.keySet()) {
			List<String> selected = selectedFolders.get(s);
			String key = filterKeys.get(s).getKey();
			Set<String> oldFoldersFiltered = new HashSet<>(accountFolders.get(s).values());
			oldFoldersFiltered.removeAll(selected);
			preferences.edit().putStringSet(key, oldFoldersFiltered).commit();
		}
	}

	/**
	 * Copies each account's current stored set under its reserved key as a snapshot for
	 * resetToReservedSelection; a missing set is saved as empty.
	 */
	@Override
	protected void saveReservedSelection() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		for (String s : filterKeys.keySet()) {
			String key = filterKeys.get(s).getKey();
			String reservedKey = filterKeys.get(s).getReservedKey();
			Set<String> oldFoldersFiltered = preferences.getStringSet(key, Collections.<String>emptySet());
			preferences.edit().putStringSet(reservedKey,oldFoldersFiltered).commit();
		}
	}

	/**
	 * Writes each reserved snapshot back under the main key and rebuilds the checked list as all
	 * folders minus that set. It then stores whether anything is checked under the base class's
	 * pref key and sets the switch to match.
	 */
	@Override
	protected void resetToReservedSelection() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		for (String s : filterKeys.keySet()) {
			String key = filterKeys.get(s).getKey();
			Set<String> oldFoldersFiltered = preferences.getStringSet(filterKeys.get(s).getReservedKey(), Collections.<String>emptySet());
			preferences.edit().putStringSet(key, oldFoldersFiltered).commit();
			// Like fillSelectedFolders, this fills the in-memory list with the checked (not
			// filtered) ids.
			selectedFolders.get(s).clear();
			selectedFolders.get(s).addAll(accountFolders.get(s).values());
			selectedFolders.get(s).removeAll(oldFoldersFiltered);
		}

		// Must come after the loop, because hasCheckedItems reads the sets just written.
		boolean hasChecked = hasCheckedItems();
		preferences.edit().putBoolean(getPrefKey(), hasChecked).commit();
		setSwitchChecked(hasChecked);
	}

	/**
	 * Section i of the adapter belongs to the i-th login of accountFolders, because
	 * setupFolderSections added the sections in that order; the loops below rely on the same
	 * mapping.
	 */
	@Override
    protected boolean isSelectionChanged() {
		FolderListAdapter adapter = (FolderListAdapter) getListAdapter();

		for (int i = 0; i < accountFolders.keySet().size(); i++) {
			if (((FilterAdapter) adapter.getAdapter(i)).isChanged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes the flag to every account's section adapter.
	 */
	@Override
	protected void setSelectionChanged(boolean checked) {
		FolderListAdapter adapter = (FolderListAdapter) getListAdapter();
		for (int i = 0; i < accountFolders.keySet().size(); i++) {
			((FilterAdapter) adapter.getAdapter(i)).setChanged(checked);
		}
	}

	/**
	 * Clears the selected values of every section in place.
	 */
	@Override
	protected void clearSelection() {
		FolderListAdapter adapter = (FolderListAdapter) getListAdapter();
		for (int i = 0; i < accountFolders.keySet().size(); i++) {
			((FilterAdapter) adapter.getAdapter(i)).getSelectedValues().clear();
		}
	}

	@Override
	protected void setListEnabled(boolean enabled) {
		FolderListAdapter adapter = (FolderListAdapter) getListAdapter();
		for (int i = 0; i < accountFolders.keySet().size(); i++) {
			((FilterAdapter) adapter.getAdapter(i)).setEnabledState(enabled);
		}
	}

	@Override
	protected void selectAll() {
		FolderListAdapter adapter = (FolderListAdapter) getListAdapter();
		for (int i = 0; i < accountFolders.keySet().size(); i++) {
			((FilterAdapter) adapter.getAdapter(i)).saveSelection();
		}
	}

	/**
	 * Reads the stored set for a login without needing an instance. saveCheckedSelection fills it
	 * with the ids of folders that are not checked, and it is empty if nothing was saved.
	 */
	public static Set<String> getSelectedFolders(Context context, String account) {
		PushFilterKeys key = new PushFilterKeys(account);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getStringSet(key.getKey(), Collections.<String>emptySet());
	}

	/**
	 * Runs bindFolders and the follow-up steps when the folder query reports back; any other token
	 * is ignored.
	 */
	private class FoldersQueryHandler extends AsyncDbHandler {
		@Override
		protected void onQueryComplete(int token, Object cookie, List<?> results) {
			switch (token) {
				case 0x001:
					bindFolders(results);
					// Order matters. bindFolders creates the maps that fillSelectedFolders and
					// setupFolderSections read.
					fillSelectedFolders();
					setupFolderSections();
					// Calls the base restore that the outer override skips, now that the sections
					// exist.
					FoldersPushFilterActivity.super.restoreState();
					// The switch value stored by the base class decides whether the list is shown.
					boolean hasCheckedItems = FoldersPushFilterActivity.this.readStoredValue();
					setListVisible(hasCheckedItems);
			}
		}

		/**
		 * For each account, the checked ids are all its folder ids minus the stored set; with
		 * nothing stored, every folder starts checked. It appends to the lists bindFolders just
		 * created, so it must run once per bind.
		 */
		private void fillSelectedFolders() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoldersPushFilterActivity.this);
			DataManager dataManager = ((MailApplication) getApplicationContext()).getDataManager();

			for (MailboxProfile profile : dataManager.getAccounts()) {
				List<String> foldersByAccount = selectedFolders.get(profile.getLogin());
				Set<String> oldFolders = preferences.getStringSet(filterKeys.get(profile.getLogin()).getKey(), Collections.<String>emptySet());
				foldersByAccount.addAll(accountFolders.get(profile.getLogin()).values());
				foldersByAccount.removeAll(oldFolders);
			}
		}
	}

	/**
	 * Sectioned adapter that shows each account login as a header above that account's folders.
	 */
	private static class FolderListAdapter extends MailItemAnimator {
		public FolderListAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createHeaderView(String s, int i, View convert, ViewGroup parent) {
			// Inflates a header only when there is no recycled view to reuse.
			if (convert == null) {
				convert = LayoutInflater.from(getContext()).inflate(R.layout.preference_header, parent, false);
			}

			TextView text = (TextView) convert.findViewById(R.id.title);
			text.setText(s);

			return convert;
		}

		/**
		 * Notifies each section adapter first, so the sections are current before the sectioned
		 * list refreshes.
		 */
		@Override
		public void notifyDataSetChanged() {
			refreshAccounts();
			super.notifyDataSetChanged();
		}

		private void refreshAccounts() {
			DataManager dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
			// Loops over as many sections as the DataManager has accounts; setupFolderSections
			// created one section per account.
			for (int i = 0; i < dataManager.getAccounts().size(); i++) {
				((BaseAdapter) getAdapter(i)).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Filter item for one folder: the title is the folder id string and the subtitle is the
	 * folder's display name.
	 */
	private static class FolderFilterItem implements FilterItem {
		private final MailBoxFolder folder;
		private final String folderId;

		private FolderFilterItem(MailBoxFolder folder, String folderId) {
			this.folder = folder;
			this.folderId = folderId;
		}

		@Override
		public String getSubtitle(Context context) {
			return folder.getName(context);
		}

		@Override
		public String getTitle() {
			return folderId;
		}

		@Override
		public boolean isSelected() {
			// Only the incoming folder reports itself as selected.
			return folder.getId().longValue() == MailBoxFolder.FOLDER_ID_INCOMING;
		}
	}

	/**
	 * Preference key names for one login. Example: login "user" gives
	 * "push_filtration_folder_set_user" and "push_filtration_folder_set_user_reserved".
	 */
	public static class PushFilterKeys {
		private final String key;
		private final String reservedKey;

		public PushFilterKeys(String login) {
			this.key = "push_filtration_folder_set_" + login;
			this.reservedKey = "push_filtration_folder_set_" + login + "_reserved";
		}

		public String getKey() {
			return key;
		}

		public String getReservedKey() {
			return reservedKey;
		}
	}
}
