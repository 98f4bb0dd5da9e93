/*
 * Move-destination list that fills itself. The constructor starts a FolderListLoader query for the
 * login, and the callback hands the loaded folders to setFolders. notifyFoldersChanged is
 * overridden with an empty body.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.FolderListLoader;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderMoveLoaderAdapter extends FolderMoveAdapter{

	private FolderListLoader.FoldersCallback folderListener = new FolderListLoader.FoldersCallback() {
		@Override
		public void onFoldersLoaded(List<MailBoxFolder> foldersToLoad) {
			FolderMoveLoaderAdapter.this.setFolders(foldersToLoad);
		}
	};

	public FolderMoveLoaderAdapter(Context context, List<Long> disabledFolderIds,String login, FoldersChangeListener listener) {
		super(context, disabledFolderIds, listener);
		// Loading starts during construction, so folders arrive later through folderListener
		// rather than before the constructor returns.
		loadFolders(context, login);
	}

	private void loadFolders(Context context, String login) {
		FolderListLoader folderListLoader = new FolderListLoader(context,folderListener);
		folderListLoader.queryFolders(login);
	}

	@Override
	public void notifyFoldersChanged() {

	}
}
