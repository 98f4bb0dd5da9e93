/*
 * Builds a single list made of three sections: mailbox folders, an account section holding an exit
 * item, and ad sections read from a cursor loader. The host activity must implement
 * FolderSelectListener and RefreshListener. Folder clicks go to the first, and each load of ad
 * sections triggers the second. Folders reach the adapter through LoadFoldersEvent; if that event
 * is cancelled while the fragment is added, the task is cleared and restarted through
 * ClearTaskActivity. Context changes in the data manager update the login label and re-notify the
 * folder adapter; that listener is added in onViewCreated and removed in onDestroyView.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.database.AdmanDataBase;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.ctrl.dialogs.CleanFolderDialog;
import ru.pelraro.ctrl.dialogs.ExitConfirmDialog;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter.FoldersChangeListener;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2.OnFolderCleanListener;
import ru.pelraro.fragments.adapter.SectionAdapter;
import ru.pelraro.fragments.adapter.MailItemAnimator.Section2;
import ru.pelraro.fragments.adapter.SectionedMenuAdapter;
import ru.pelraro.fragments.adapter.SectionedMenuAdapter.MenuItem2;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager.ContextChangedListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.FolderSelectListener;
import ru.pelraro.ui.RefreshListener;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "FoldersFragment")
public class FoldersFragment extends AbstractAccessFragment implements LoaderManager.LoaderCallbacks, OnItemClickListener, FoldersChangeListener, OnFolderCleanListener {

	private static final Log log = Log.forClass(FoldersFragment.class);

	/**
	 * Runs on context changes; both steps guard against a missing profile or adapter.
	 */
	private final ContextChangedListener contextListener = new ContextChangedListener() {
		@Override
		public void onContextChanged(MailboxContext context) {
			updateAccountLogin();
			refreshAdapter();
		}
	};
	/**
	 * Shows the exit confirmation when the account section's only menu item is clicked.
	 */
	private final Runnable exitAction = new Runnable() {
		@Override
		public void run() {
			ExitConfirmDialog.newInstance().show(getFragmentManager(), "ExitDialog");
		}
	};
	protected MailFoldersAdapter2 adapter;
	protected ListView listView;
	private TextView loginText;
	private FolderSelectListener activityListener;
	private SectionAdapter menuAdapter;
	private RefreshListener menuListener;
	private CommonDataManager dataManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting here makes attaching to an activity that lacks either interface fail with
		// ClassCastException. Both references are cleared in onDetach.
		activityListener = (FolderSelectListener) activity;
		menuListener = (RefreshListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activityListener = null;
		menuListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataManager = ((MailApplication)getActivity().getApplicationContext()).getDataManager();
		menuAdapter = new SectionAdapter(getActivity());
		// Starts with sections from AdmanService; the loader started below later replaces them in
		// onSectionsLoaded.
		menuAdapter.setSections(AdmanService.getSections(getActivity()));
		// Loader id 0; this fragment is the callback for onCreateLoader, onLoadFinished and
		// onLoaderReset.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStart() {
		super.onStart();
	}



	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_folders, container, false);
		loginText = (TextView) result.findViewById(R.id.current_account_login);
		listView = (ListView) result.findViewById(R.id.folder_list);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		SectionedMenuAdapter mainAdapter = new SectionedMenuAdapter(getActivity());
		adapter = new MailFoldersAdapter2(getActivity(), this, this);
		// Sends the folder load event as soon as the adapter exists; the event fills the adapter
		// when access is granted.
		onFoldersChanged();
		// Section order is folders, account menu, then ad sections. onItemClick dispatches by item
		// type, not by position.
		mainAdapter.addSection(new Section2(adapter));
		mainAdapter.addSection(new Section2(getString(R.string.mapp_mails_account), new FoldersMenuAdapter(getActivity(), Arrays.asList(new MenuItem2(exitAction,
				R.drawable.ic_sign_out, getString(R.string.contactlistmenu_quit))))));
		mainAdapter.addSection(new Section2(menuAdapter));
		listView.setAdapter(mainAdapter);
		listView.setOnItemClickListener(this);
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Paired with removal in onDestroyView, so context callbacks never reach a destroyed view.
		dataManager.addContextChangedListener(contextListener);
		updateAccountLogin();
		refreshAdapter();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		if (adapter != null)
			adapter.unregisterObserver();
		dataManager.removeContextChangedListener(contextListener);
		super.onDestroyView();
	}

	private void updateAccountLogin() {
		MailboxProfile profile = dataManager.getMailboxContext().getProfile();
		if (profile != null) {
			loginText.setText(profile.getLogin());
		}
	}

	private void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyFoldersChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Items are told apart by class: a menu item runs its action, a banner sends a click, a
		// section opens the promo screen and a folder goes to the activity.
		Object item = parent.getItemAtPosition(pos);
		if (item instanceof MenuItem2) {
			MenuItem2 menuItem = (MenuItem2) item;
			menuItem.action.run();
		} else if (item instanceof Banner) {
			Banner banner = (Banner) item;
			BaseAdmanService.sendBannerClick(getActivity(), banner);
		} else if (item instanceof Section) {
			Section section = (Section) item;
			Intent promoIntent = new Intent(getActivity(), AllAppsPromoActivity.class);
			promoIntent.putExtra("adman_section", section);
			startActivity(promoIntent);
		} else if (item instanceof MailBoxFolder && adapter != null) {
			MailBoxFolder selectedFolder = (MailBoxFolder) parent.getAdapter().getItem(pos);
			if (selectedFolder != null) {
				onFolderSelected(selectedFolder);
			}
		}
	}

	public void onFolderSelected(MailBoxFolder folder) {
		activityListener.onFolderSelected(folder);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only cleaning results are logged: 103 on RESULT_OK logs clearing the bin, 102 logs
		// clearing spam, and request code 55 with RESULT_OK logs nothing. Every result still
		// reaches super.
		if (requestCode != 55 || resultCode != Activity.RESULT_OK) {
			if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
				Flurry.logFolderListClearBin();
			} else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
				Flurry.logFolderListClearSpam();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFolderClean(MailBoxFolder folder) {
		DialogFragment dialog = CleanFolderDialog.newInstance(folder.getId());
		// Spam and trash get request codes 102 and 103. For any other folder no target is set, so
		// its result is not delivered back here.
		if (folder.getId() == MailBoxFolder.FOLDER_ID_SPAM) {
			dialog.setTargetFragment(this, 102);
		} else if (folder.getId() == MailBoxFolder.FOLDER_ID_TRASH) {
			dialog.setTargetFragment(this, 103);
		}
		dialog.show(getFragmentManager(), "CleanConfirmDialog");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int index, Bundle args) {
		// The ad database helper supplies the cursor loader for ad sections.
		return ((MailApplication)getActivity().getApplicationContext()).getAdmanDataBaseHelper().createLoader(getActivity());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onSectionsLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// On reset the section list is emptied so the adapter no longer holds the old cursor's
		// data.
		menuAdapter.setSections(new ArrayList<Section>());
		menuAdapter.notifyDataSetChanged();
	}

	public void onSectionsLoaded(Loader<Cursor> loader, Cursor data) {
		List<Section> sections = AdmanDataBase.readSections(data);
		menuAdapter.setSections(sections);
		menuAdapter.notifyDataSetChanged();
		// The host activity is told to refresh after every section load.
		menuListener.refresh();
	}

	public boolean hasSections() {
		// True only when the menu adapter exists and its sections contain a main banner.
		return menuAdapter != null && Section.hasMainBanner(menuAdapter.getSections());
	}

	@Override
	public void onFoldersChanged() {
		sendEvent(new LoadFoldersEvent(this));
	}

	/**
	 * Finds the first and last list positions that hold a main banner. For example, with main
	 * banners at 7, 8 and 9, it scrolls to 9 and keeps 7 visible. With no main banner it does not
	 * scroll.
	 */
	private void scrollToBanner() {
		int startScrollPosition = -1;
		int stopScrollPosition = -1;
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Banner) {
				if (((Banner) item).isMain()) {
					if (startScrollPosition == -1) {
						startScrollPosition = i;
					}
					stopScrollPosition = i;
				}
			}
		}
		if (startScrollPosition != -1) {
			listView.smoothScrollToPosition(stopScrollPosition, startScrollPosition);
		}
	}

	private static class LoadFoldersEvent extends FragmentAccessEvent<FoldersFragment> {

		protected LoadFoldersEvent(FoldersFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// getAllFolders may throw AccessibilityException, which skips filling the adapter and
			// completing the event.
			List<MailBoxFolder> folders = ((FoldersFragment) getFragment()).dataManager.getAllFolders(holder);
			((FoldersFragment) getFragment()).adapter.setFolders(folders);
			onEventComplete();
		}

		@Override
		public boolean onCancelled() {
			boolean cancelled = false;
			// The task is restarted only while the fragment is added, and true is returned only in
			// that case.
			if (getFragment().isAdded()) {
				Activity activity = getFragment().getActivity();
				Intent intent = new Intent(activity, ClearTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				activity.finish();
				cancelled = true;
			}
			return cancelled;
		}
	}

	private class FoldersMenuAdapter extends FolderListAdapter {

		public FoldersMenuAdapter(Context context, List<MenuItem2> destinations) {
			super(context, destinations);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// tag the exit item so that it can be found by its tag
			if (getFolder(position).getTitle().equals(getString(R.string.contactlistmenu_quit))) {
				view.setTag(com.my.mail.R.id.folder_list, getString(R.string.tag_exit_button));
			}
			return view;
		}
	}

	/**
	 * A true value redraws the ad sections; a false value clears the banners recorded as shown.
	 */
	public void setBannersLoaded(boolean bannersLoaded) {
		if (bannersLoaded) {
			menuAdapter.notifyDataSetChanged();
		} else {
			menuAdapter.clearShownBanners();
		}
	}

	/**
	 * Scrolls to the main banners, then reports a main icon click.
	 */
	public void refreshBanners() {
		scrollToBanner();
		BaseAdmanService.sendMainIconClick(getActivity());
	}
}
