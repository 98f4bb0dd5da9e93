/*
 * ListView adapter over a list of MailBoxFolder rows. The constructor registers a ResourceObserver
 * with the application's CommonDataManager. Any change or invalidation of the watched content
 * types reaches FoldersChangeListener.onFoldersChanged. The folder list itself changes only
 * through setFolders, which then refreshes the list. getView inflates rows from layoutResId, tags
 * each row with its folder, its position and a folder-kind id and tag, and leaves the icon choice
 * to subclasses. unregisterObserver undoes the constructor's registration.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MailFoldersAdapter")
public abstract class MailFoldersAdapter extends BaseAdapter {

	private static final Log log = Log.forClass(MailFoldersAdapter.class);
	private final Context context;
    private final LayoutInflater inflater;
	/**
	 * Starts empty; setFolders replaces it with the caller's list object.
	 */
	private List<MailBoxFolder> folders;
	private final FoldersChangeListener listener;
    private final CommonDataManager dataManager;
    private int layoutResId;
    /**
     * leftIcon and titleView always hold the views of the most recently bound row, not of any
     * particular position.
     */
    private ImageView leftIcon;
    private TextView titleView;

    /**
     * Watches item and dir types for accounts and folders, and the dir type for mail messages.
     */
    @SuppressWarnings("deprecation")
	private final ResourceObserver folderObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message"){
        @Override
        public void onChanged() {
            super.onChanged();
            notifyFoldersChanged();
        };
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Invalidation is handled as a change, so the listener is notified the same way for
            // both.
            onChanged();
        };
    };

	public interface FoldersChangeListener {
		void onFoldersChanged();
	}

    public MailFoldersAdapter(Context context, FoldersChangeListener listener, int layoutResId){
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        dataManager = ((MailApplication) this.context.getApplicationContext()).getDataManager();
        // Registration happens in the constructor; unregisterObserver is its counterpart.
        dataManager.registerObserver(folderObserver);
        folders = new ArrayList<MailBoxFolder>();
        this.listener = listener;
        this.layoutResId = layoutResId;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MailBoxFolder folder = getFolder(position);
		if(folder != null){
			if(convertView == null){
				// With a null parent, the inflated root gets no layout params from a parent.
				convertView = inflater.inflate(layoutResId, null);
			}
			bindFolder(folder, convertView, position);
        }
        // The position goes under its own key, separate from the plain folder tag set in
        // bindFolder.
        convertView.setTag(R.id.folder_list, position);
        return convertView;
    }

    protected void bindFolder(MailBoxFolder folder, View convertView, int position) {
        convertView.setTag(folder);
        bindFolderTag(folder, convertView);
        leftIcon = (ImageView) convertView.findViewById(R.id.left_icon);
        // Top-level folders reset the padding to 0, so a recycled row that showed a subfolder
        // loses its indent.
        if (folder.isSubFolder()) {
            leftIcon.setPadding((int) context.getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
        } else {
            leftIcon.setPadding(0, 0, 0, 0);
        }

        leftIcon.setImageResource(getFolderIconRes(folder));

        titleView = (TextView) convertView.findViewById(R.id.text);
        titleView.setText(folder.getName(getContext()));
    }

    protected abstract int getFolderIconRes(MailBoxFolder folder);

    public Context getContext(){
        return context;
    }

    /**
     * This triggers nothing; it only returns the data manager.
     */
    public CommonDataManager getDataManager() {
        return dataManager;
    }

	@Override
	public int getCount() {
		return folders.size();
	}

	public void unregisterObserver() {
		dataManager.unregisterObserver(folderObserver);
	}

	public void notifyFoldersChanged() {
		listener.onFoldersChanged();
	}

	public void setFolders(List<MailBoxFolder> folders) {
		this.folders = folders;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return getFolder(position);
	}

    public TextView getTitleView() {
        return titleView;
    }

    public MailBoxFolder getFolder(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
        // Out-of-range positions return -1 instead of throwing from folders.get.
        return position < folders.size() ? getFolder(position).getId() : -1;
	}

    /**
     * Checks run in order and the first match wins; any folder matching none gets the usual-folder
     * id and tag. String resource ids are used as view ids.
     */
    protected void bindFolderTag(MailBoxFolder folder, View view){
        if(MailBoxFolder.isIncoming(folder)){
            view.setId(R.string.inbox_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
        }else if(MailBoxFolder.isDraft(folder)){
            view.setId(R.string.drafts_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
        }else if(MailBoxFolder.isSent(folder)){
            view.setId(R.string.sent_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
        }else if(MailBoxFolder.isSpam(folder)){
            view.setId(R.string.spam_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
        }else if(MailBoxFolder.isTrash(folder)){
            view.setId(R.string.trash_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
        }else if(MailBoxFolder.isAllMail(folder)){
            view.setId(R.string.all_mail_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_all_mail_folder));
        }else if(MailBoxFolder.isVirtualFlagged(folder)){
            view.setId(R.string.tag_flagged_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_flagged_folder));
        }else if(MailBoxFolder.isVirtualUnread(folder)){
            view.setId(R.string.tag_unread_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_unread_folder));
        }else{
            view.setId(R.string.tag_usual_folder);
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_usual_folder));
        }
    }
}
