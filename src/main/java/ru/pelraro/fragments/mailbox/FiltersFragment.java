/*
 * Shows one account's mail filters in a list and lets the user add, edit, open and delete them.
 * When the view is created it first uses the filters the data manager already holds. If there are
 * none, it shows a progress dialog and runs an asynchronous ORMLite query by account. An observer
 * on the filters table then reloads the list from the data manager whenever the table changes.
 * Each resume sends a refresh event for the account, and the observer pushes the result into the
 * adapter. The observer is registered in onCreateView and removed in onDestroyView, so its
 * callbacks only run while listView and filtersAdapter exist.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.DeleteFilterConfirmDialog;
import ru.pelraro.fragments.adapter.FilterSettingsAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.ui.FilterActivity;

public class FiltersFragment extends AbstractAccessFragment {


	/**
	 * Watches the filters table content type; its callbacks use view fields, so it must be
	 * registered only between onCreateView and onDestroyView.
	 */
	private ResourceObserver filtersObserver = new FiltersChangeObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.filters_table");
	private ListView listView;
	private View emptyView;
	private FilterSettingsAdapter filtersAdapter;
	private CommonDataManager dataManager;
	private String accountName;
	private ProgressDialog progressDialog;



	private class FiltersChangeObserver extends ResourceObserver {

		public FiltersChangeObserver(String... resources) {
			super(resources);
		}

		@Override
		public void onChanged() {
			// Rereads the filters from the data manager instead of using any payload. It also
			// dismisses the progress dialog shown when the initial load found nothing.
			filtersAdapter.setFilters(dataManager.getFilters(accountName));
			updateEmptyView();
			hideProgress();
		}

		@Override
		public void onInvalidated() {
			// An invalidation is treated exactly like a change.
			onChanged();
		}

	}

	/**
	 * Stores the account under "account_name"; onCreate and RefreshFiltersEvent read it back, so
	 * getArguments() is non-null only for instances built here.
	 */
	public static FiltersFragment newInstance(String accountName) {
		FiltersFragment instance = new FiltersFragment();
		Bundle args = new Bundle();
		args.putString("account_name", accountName);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountName = getArguments().getString("account_name");
		dataManager = ((MailApplication)getActivity().getApplicationContext()).getDataManager();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.progress_load_filters));
		// Asks for a manual, expedited sync of the contacts authority for the profile's login with
		// account type "com.my.mail". It does nothing when the mailbox context has no profile.
		requestContactsSync();
	}

	private void requestContactsSync() {
		MailboxProfile profile = dataManager.getMailboxContext().getProfile();
		if(profile!= null){
			Account account = new Account(profile.getLogin(), "com.my.mail");
			Bundle syncBundle = new Bundle();
			syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			dataManager.requestSync(account, "com.android.contacts", syncBundle);
		}
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dataManager.unregisterObserver(filtersObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.filters_settings, null);
		toolbar = (Toolbar)result.findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.filters);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				boolean result = true;
				switch (menuItem.getItemId()) {
				case R.id.toolbar_action_new_filter:
					Intent addFilterIntent = new Intent(getString(R.string.action_add_filter));
					addFilterIntent.putExtra("account_name", accountName);
					startActivity(addFilterIntent);
					break;
				default:
					result = false;
				}
				return result;
			}

		});
		toolbar.inflateMenu(R.menu.filters);

		listView = (ListView) result.findViewById(R.id.listView);
		emptyView = result.findViewById(R.id.empty);
		filtersAdapter = new FilterSettingsAdapter(getActivity());
		filtersAdapter.setItemClickListener(openFilterListener);
		filtersAdapter.setEditListener(editFilterListener);
		filtersAdapter.setDeleteListener(deleteFilterListener);
		listView.setAdapter(filtersAdapter);
		List<Filter> initialData = dataManager.getFilters(accountName);
		// With no filters yet, the progress dialog stays up until the query handler gets rows or
		// the observer fires. A query that returns nothing leaves the dialog showing.
		if(initialData.size() == 0){
			progressDialog.show();
			loadFilters(accountName);
		}
		else{
			filtersAdapter.setFilters(initialData);
			updateEmptyView();
		}
		// Registered after the adapter has its first data, so later table changes replace it.
		dataManager.registerObserver(filtersObserver);


		return result;
	}

	private void updateEmptyView() {
		// The ListView shows emptyView by itself whenever the adapter has zero items.
		listView.setEmptyView(emptyView);
	}

	private android.view.View.OnClickListener editFilterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The edit and delete buttons carry the Filter as their own tag, while row clicks read
			// it from the filter_info child.
			Filter filter = (Filter) v.getTag();
			Intent addFilterIntent = new Intent(getString(R.string.action_edit_filter));
			addFilterIntent.putExtra("filter_id", filter.getId());
			addFilterIntent.putExtra("account_name", accountName);
			startActivity(addFilterIntent);

		}
	};

	private android.view.View.OnClickListener openFilterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Filter filter = (Filter) v.findViewById(R.id.filter_info).getTag();
			openFilter(filter);
		}
	};

	private android.view.View.OnClickListener deleteFilterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Filter filter = (Filter) v.getTag();
			DeleteFilterConfirmDialog dialog = DeleteFilterConfirmDialog.newInstance(accountName, new String[]{String.valueOf(filter.getId())});
			// Request code 2 matches onActivityResult, which reloads from the database when the
			// dialog returns RESULT_OK.
			dialog.setTargetFragment(FiltersFragment.this, 2);
			// commitAllowingStateLoss lets the dialog be added even after the activity state has
			// been saved.
			getFragmentManager().beginTransaction().add(dialog, "DeleteFilterDialog").commitAllowingStateLoss();

		}
	};

	private void openFilter(Filter filter) {
		// Opening uses an explicit FilterActivity intent, while add and edit use action strings
		// taken from resources.
		Intent intent = new Intent(getActivity(), FilterActivity.class);
		intent.putExtra("filter_id", filter.getId());
		intent.putExtra("account_name", accountName);
		startActivity(intent);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, so changes made in the add or edit screens show up when the
		// user returns.
		refreshFilters();

	}


	private void refreshFilters() {
		sendEvent(new RefreshFiltersEvent(this));
	}

	private void loadFilters(String accountName) {
		Dao filterDao = MailContentProvider.getFilterDao(getActivity());
		QueryBuilder queryBuilder = filterDao.queryBuilder();
		AsyncDbHandler queryHandler = new FiltersQueryHandler();
		Where where = queryBuilder.where();
		try {
			where.eq("account", accountName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Token 2 is the only token onQueryComplete handles; the cookie is unused.
		queryHandler.startQuery(filterDao, queryBuilder, 2, null);

	}


	private Toolbar toolbar;

	private class FiltersQueryHandler extends AsyncDbHandler {

		@Override
		protected void onQueryComplete(int token, Object cookie, List<?> results) {
			switch (token) {
			case 2:

				// An empty result leaves the adapter and the progress dialog unchanged.
				if(results.size() != 0){
					filtersAdapter.setFilters((List<Filter>)results);
					updateEmptyView();
					hideProgress();
				}


				
				break;

			default:
				break;
			}
		}


	}

	private void hideProgress() {
		// The checks let this be called from both the observer and the query handler even when the
		// dialog was never shown.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Any result other than RESULT_OK is ignored.
		if(resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case 2:	loadFilters(accountName);
		}

	}

	private static class RefreshFiltersEvent extends FragmentAccessEvent<FiltersFragment> {

		protected RefreshFiltersEvent(FiltersFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			Bundle args = getFragment().getArguments();
			// Reads the account from the fragment's arguments rather than its field, and passes
			// itself as the callback for the refresh.
			getDataManager().refreshFilters(holder, args.getString("account_name"), this);
		}

		@Override
		public boolean onCancelled() {
			// Cancellation needs no extra handling and reports false.
			return false;
		}
	}

}
