/*
 * Folder list used to choose a move destination, built on MailFoldersAdapter with the
 * folder_move_list_item layout. Folders whose ids were passed at construction are reported
 * disabled and drawn disabled. Icons come from the dark icon set.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderMoveAdapter extends MailFoldersAdapter {

    /**
     * A copy of the caller's ids, so later changes to that list have no effect; a null list
     * disables nothing.
     */
    private final List<Long> disabledFolderIds = new ArrayList<Long>();

    public FolderMoveAdapter(Context context, List<Long> disabledFolderIds, FoldersChangeListener listener) {
        super(context, listener, R.layout.folder_move_list_item);
        if (disabledFolderIds != null) {
            this.disabledFolderIds.addAll(disabledFolderIds);
        }
    }

    @Override
    protected void bindFolder(MailBoxFolder folder, View convertView, int position) {
        super.bindFolder(folder, convertView, position);
        // Keeps the row's look in step with isEnabled, so disabled rows look disabled as well as
        // ignoring clicks.
        convertView.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        long id = getFolder(position).getId();
        // The id is boxed to Long, so contains compares by value; the lookup is linear in the
        // number of disabled ids.
        return !disabledFolderIds.contains(id);
    }

    @Override
    protected int getFolderIconRes(MailBoxFolder folder) {
        // The first matching test wins, and the password check comes first, so a
        // password-protected inbox gets the lock icon; any other folder falls back to the plain
        // folder icon.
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


}
