/*
 * Loads one account's mail folders from the database asynchronously, sorted by their index column
 * in ascending order, and hands the list to a FoldersCallback. queryFolders builds the ORMLite
 * query and starts it on a fresh QueryHandler with token 101. That handler's onQueryComplete casts
 * the result and delivers it to the callback.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderListLoader extends AsyncDbHandler {

    private final Context context;
    /**
     * Held weakly, so the loader does not keep the callback alive; if it has been collected, the
     * loaded list is dropped.
     */
    private final WeakReference<FoldersCallback> listenerRef;

    private class QueryHandler extends AsyncDbHandler {

        @Override
        protected void onQueryComplete(int token, Object cookie, List<?> result) {
            switch (token) {
                // Only token 101, the one queryFolders passes, is handled; results with any other
                // token are ignored.
                case 101: {
                    FoldersCallback listener = FolderListLoader.this.listenerRef.get();
                    if (listener != null) {
                        listener.onFoldersLoaded((List<MailBoxFolder>) result);
                    }
                    break;
                }
            }
        }
    }

    public interface FoldersCallback {
        void onFoldersLoaded(List<MailBoxFolder> folders);
    }

    public FolderListLoader(Context context, FoldersCallback folderCallback) {
        this.context = context;
        this.listenerRef = new WeakReference<FoldersCallback>(folderCallback);
    }

    public void queryFolders(String login) {
        final Dao<MailBoxFolder, Integer> folderDao = MailContentProvider.getFoldersDao(context);
        final QueryBuilder<MailBoxFolder, Integer> folderQueryBuilder =
                folderDao.queryBuilder();
        // A new handler is made for each call, so several folder queries can be in flight at once.
        QueryHandler handler = new QueryHandler();
        try {
            folderQueryBuilder.where().eq("account", login);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        folderQueryBuilder.orderBy("index", true);
        handler.startQuery(folderDao, folderQueryBuilder, 101, null);
    }
}
