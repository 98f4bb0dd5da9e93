/*
 * Folder management screen for one account: it lists folders and opens dialog fragments to create,
 * edit or delete them, each targeted back at this fragment with a request code. Every reload
 * builds a new FolderListLoader whose callback replaces the adapter's folders and notifies the
 * list. Editing works on a copy of the tapped folder, so the dialog does not change the adapter's
 * instance. On RESULT_OK, codes 2, 35 and 31 each log a Flurry event and reload. Result code 101
 * carries a serialized folder that is written back with an asynchronous DAO update and is followed
 * by a reload.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.ctrl.dialogs.NewFolderNameDialog;
import ru.pelraro.fragments.adapter.FolderSettingsAdapter;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.DeleteFolderDialog;
import ru.pelraro.ui.EditFolderDialog;
import ru.pelraro.util.Flurry;

public class FolderSettingsFragment extends Fragment {

	private View.OnClickListener editFolderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes a copy so that changes made in the dialog do not alter the instance shown in
			// the list before a reload.
			MailBoxFolder folder = copyFolder((MailBoxFolder) v.getTag());
			showEditDialog(folder, folderAdapter.getFolders());
		}
	};
	private FolderSettingsAdapter folderAdapter;
	private ListView listView;
	private String accountName;
	/**
	 * Replaces the adapter contents with each loaded list and redraws it.
	 */
	private FolderListLoader.FoldersCallback foldersLoadedCallback = new FolderListLoader.FoldersCallback() {
		@Override
		public void onFoldersLoaded(List<MailBoxFolder> folders) {
			folderAdapter.setFolders(folders);
			folderAdapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener deleteFolderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MailBoxFolder folder = (MailBoxFolder) v.getTag();
			showDeleteDialog(folder);
		}
	};

	/**
	 * Copies the listed properties field by field; any property not set here keeps the new
	 * object's default.
	 */
	private static MailBoxFolder copyFolder(MailBoxFolder folder) {
		MailBoxFolder result = new MailBoxFolder();
		result.setAccountName(folder.getAccountName());
		result.setName(folder.getName());
		result.setIndex(folder.getIndex());
		result.setId(folder.getId());
		result.setAccessType(folder.getAccessType());
		result.setCollectorId(folder.getCollectorId());
		result.setGeneratedId(folder.getGeneratedId());
		result.setMessagesCount(folder.getMessagesCount());
		result.setParentId(folder.getParentId());
		result.setSubFolder(folder.isSubFolder());
		result.setUnreadCount(folder.getUnreadMessagesCount());
		return result;
	}

	private void showDeleteDialog(MailBoxFolder folder) {
		DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(folder);
		// Request code 2 comes back to onActivityResult, where a RESULT_OK logs the rename event
		// and reloads.
		dialog.setTargetFragment(this, 2);
		getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
	}

	public static FolderSettingsFragment newInstance(String accountName) {
		FolderSettingsFragment instance = new FolderSettingsFragment();
		Bundle args = new Bundle();
		args.putString("account_name", accountName);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountName = getArguments().getString("account_name");
	}

	protected Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.folders_settings, null);
		toolbar = (Toolbar)result.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.folders);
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
				case R.id.toolbar_action_add_folder:
					showCreateDialog(folderAdapter.getFolders());
					break;
				default: result = false;
				}
				return result;
			}
		});
		toolbar.inflateMenu(R.menu.folders);

		listView = (ListView) result.findViewById(R.id.listView);
		folderAdapter = new FolderSettingsAdapter(getActivity(), editFolderListener, deleteFolderListener);
		listView.setAdapter(folderAdapter);
		loadFolders();

		return result;
	}

	private void showCreateDialog(List<MailBoxFolder> folders) {
		DialogFragment createDialog = NewFolderNameDialog.newInstance(accountName, folders);
		// Code 34 is not among the codes onActivityResult handles.
		createDialog.setTargetFragment(this, 34);
		getFragmentManager().beginTransaction().add(createDialog, "create_folder_dialog_name").commitAllowingStateLoss();
	}

	private void showEditDialog(MailBoxFolder folder, List<MailBoxFolder> folders) {
		EditFolderDialog dialog = EditFolderDialog.newInstance(folder, folders);
		// Code 1 is not among the codes onActivityResult handles.
		dialog.setTargetFragment(this, 1);
		getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes not listed below, including 1 and 34, do nothing even on RESULT_OK.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 2:
				Flurry.logFoldersRename();
				loadFolders();
				break;
			case 35:
				Flurry.logFoldersDelete();
				loadFolders();
				break;
			case 31:
				Flurry.logFoldersAdd();
				loadFolders();
				break;
			default:
				break;
			}
		} else if (resultCode == 101 && data != null) {
			updateFolder((MailBoxFolder) data.getSerializableExtra("extra_folder"));
			loadFolders();
		}
	}

	private void updateFolder(final MailBoxFolder folder) {
		AsyncDbHandler queryHandler = new AsyncDbHandler();
		// Runs the DAO update through AsyncDbHandler with token 0 and no cookie. The request
		// returns null, so no response is produced.
		queryHandler.startCustomRequest(MailContentProvider.getFoldersDao(getActivity()), new AsyncDbHandler.CustomRequest<MailBoxFolder, Integer>(){

			@Override
			public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
				try {
					dao.update(folder);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return null;
			}
		}, 0, null);
	}

	private void loadFolders() {
		// A fresh loader is made for each call; its callback fills folderAdapter, which must
		// already exist, so call this only after onCreateView.
		FolderListLoader folderLoader = new FolderListLoader(getActivity(), foldersLoadedCallback);
		folderLoader.queryFolders(accountName);

	}


}
