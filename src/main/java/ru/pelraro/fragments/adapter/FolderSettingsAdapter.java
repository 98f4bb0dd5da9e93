/*
 * Lists mailbox folders on a settings screen. Each row has an icon, a name, and edit and delete
 * buttons that appear only for folders that may be changed. Rows keep a FolderViewHolder in their
 * view tag, and bindHolder refreshes every part of it on each bind, tagging both buttons with
 * their folder so the shared listeners know which one was pressed. Deletability depends on the
 * whole list, because a folder that is the parent of another folder cannot be changed.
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

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderSettingsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced wholesale by setFolders, which does not notify observers; the caller has to refresh
     * the list itself.
     */
    private List<MailBoxFolder> folders;
    private final View.OnClickListener editListener;
    private final View.OnClickListener deleteListener;

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public FolderSettingsAdapter(Context context, View.OnClickListener editListener, View.OnClickListener deleteListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.folders = new ArrayList<MailBoxFolder>();
        this.editListener = editListener;
        this.deleteListener = deleteListener;
    }

    public void setFolders(List<MailBoxFolder> folders) {
        this.folders = folders;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The folder id serves as the item id, so an id stays with its folder across reorders.
        return folders.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MailBoxFolder folder = getFolder(position);
        // A null folder is neither inflated nor bound.
        if (folder != null) {
            if (view == null) {
                view = inflater.inflate(R.layout.folder_settings_list_item, null);
                view.setTag(new FolderViewHolder((ImageView) view.findViewById(R.id.left_icon),
                        (TextView) view.findViewById(R.id.text),
                        view.findViewById(R.id.edit),
                        view.findViewById(R.id.delete)));
            }
            bindHolder(folder, (FolderViewHolder) view.getTag(), position);
        }
        // Keyed tag, stored apart from the holder kept in the unkeyed tag; it records the row's
        // position for code that reads R.id.folder_list.
        view.setTag(R.id.folder_list, position);
        return view;
    }

    protected void bindHolder(MailBoxFolder folder, FolderViewHolder holder, int position) {
        if (folder.isSubFolder()) {
            // Subfolders are indented through the icon's left padding; the reset in the else
            // branch matters because recycled rows may have shown a subfolder.
            holder.iconView.setPadding((int) context.getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
        } else {
            holder.iconView.setPadding(0, 0, 0, 0);
        }

        holder.iconView.setImageResource(getFolderIcon(folder));
        holder.nameView.setText(folder.getName(context));
        View editView = holder.editView;
        editView.setVisibility(isDeletable(folder) ? View.VISIBLE : View.GONE);
        // Listeners and tags are set on every bind because a recycled row may now show a different
        // folder.
        editView.setOnClickListener(editListener);
        editView.setTag(folder);
        View deleteView = holder.deleteView;
        deleteView.setVisibility(isDeletable(folder) ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(deleteListener);
        deleteView.setTag(folder);

    }

    protected int getFolderIcon(MailBoxFolder folder) {
        // The first matching test wins, with the password check first; any other folder gets the
        // plain folder icon.
        return folder.isPasswordFolder() ? R.drawable.ic_lock_folder_dark :
                MailBoxFolder.isIncoming(folder) ? R.drawable.ic_inbox_dark :
                        MailBoxFolder.isSpam(folder) ? R.drawable.ic_spam_dark :
                                MailBoxFolder.isSent(folder) ? R.drawable.ic_sent_dark :
                                        MailBoxFolder.isDraft(folder) ? R.drawable.ic_drafts_dark :
                                                MailBoxFolder.isTrash(folder) ? R.drawable.ic_trash_dark :
                                                        MailBoxFolder.isAllMail(folder) ? R.drawable.ic_archive_dark :
                                                                MailBoxFolder.isVirtualFlagged(folder) ? R.drawable.ic_flagged_dark :
                                                                        MailBoxFolder.isVirtualUnread(folder) ? R.drawable.ic_unread_dark :
                                                                                R.drawable.ic_folder_dark;
    }

    static class FolderViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private View editView;
        private View deleteView;

        public FolderViewHolder(ImageView iconView, TextView nameView, View editView, View deleteView) {

            this.iconView = iconView;
            this.nameView = nameView;
            this.editView = editView;
            this.deleteView = deleteView;
        }
    }

    // System folders, password folders and folders with subfolders cannot be edited or deleted
    private boolean isDeletable(MailBoxFolder folder) {
        return folder.getId() != MailBoxFolder.FOLDER_ID_INCOMING && folder.getId() != MailBoxFolder.FOLDER_ID_SENT
                && folder.getId() != MailBoxFolder.FOLDER_ID_DRAFTS && folder.getId() != MailBoxFolder.FOLDER_ID_SPAM
                && folder.getId() != MailBoxFolder.FOLDER_ID_TRASH && folder.getId() != MailBoxFolder.FOLDER_ID_ALL_MAIL
                && !folder.isPasswordFolder() && !hasChildFolder(folder.getId());
    }

    /**
     * Scans the whole list, so one bind is linear in the folder count and binding every row is
     * quadratic. Example: folder 5 counts as a parent when any folder has parentId 5.
     */
    private boolean hasChildFolder(long folderId) {
        for (MailBoxFolder currentFolder : folders) {
            if (currentFolder.getParentId() == folderId) {
                return true;
            }
        }
        return false;
    }
}
