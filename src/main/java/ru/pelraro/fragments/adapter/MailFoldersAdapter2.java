/*
 * Folder list for the main navigation, built on MailFoldersAdapter with the folder_list_item
 * layout. Each bind highlights the row and the title for the folder the data manager reports as
 * current, then picks the row's extra control. All-mail shows neither a counter nor a clean
 * button, trash and spam show a clean button when not empty, and other folders show the unread
 * count when it is positive. Clean clicks go to the OnFolderCleanListener given at construction.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.uikit.view.HightLightedLayout;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MailFoldersAdapter")
public class MailFoldersAdapter2 extends MailFoldersAdapter {

    private static final Log LOG = Log.forClass(MailFoldersAdapter2.class);

    private final OnFolderCleanListener folderCleanListener;

    public MailFoldersAdapter2(Context context, OnFolderCleanListener folderCleanListener, FoldersChangeListener changeListener) {
        super(context, changeListener, R.layout.folder_list_item);
        this.folderCleanListener = folderCleanListener;
    }

    @Override
    protected void bindFolder(final MailBoxFolder folder, View convertView, int position) {
        super.bindFolder(folder, convertView, position);

        ((HighlightedTextView) getTitleView()).setHighlighted(folder.getId() == getDataManager().getCurrentFolderId());
        ((HightLightedLayout) convertView).setHighlighted(folder.getId() == getDataManager().getCurrentFolderId());
        // Every branch sets the visibility of both the counter and the clean button, because
        // recycled rows may have shown another kind of folder.
        updateFolderButtons(folder, convertView);
    }

    private void updateFolderButtons(MailBoxFolder folder, View convertView) {
        final TextView unreadCounter = (TextView) convertView.findViewById(R.id.counter);
        final TextView cleanButton = (TextView) convertView.findViewById(R.id.button_clean);

        // All-mail is checked first, so it never gets a clean button.
        if (MailBoxFolder.isAllMail(folder)) {
            cleanButton.setVisibility(View.GONE);
            unreadCounter.setVisibility(View.GONE);
        } else if (MailBoxFolder.isTrash(folder) || MailBoxFolder.isSpam(folder)) {
            unreadCounter.setVisibility(View.GONE);
            setupCleanButton(folder, cleanButton);
        } else {
            cleanButton.setVisibility(View.GONE);
            bindUnreadCounter(folder, unreadCounter);
        }
    }

    private void setupCleanButton(final MailBoxFolder folder, TextView cleanButton) {
        // A new listener is made on each bind, capturing the folder currently shown, so a click
        // acts on that folder rather than on one a recycled row held earlier.
        if (folder.getMessagesCount() > 0) {
            cleanButton.setVisibility(View.VISIBLE);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener supplied, the clean button does nothing.
                    if (folderCleanListener != null) {
                        folderCleanListener.onFolderClean(folder);
                    }
                }
            });
        } else {
            cleanButton.setVisibility(View.GONE);
        }
    }

    private void bindUnreadCounter(MailBoxFolder folder, TextView unreadCounter) {
        int unreadMessagesCount = folder.getUnreadMessagesCount();
        // A count of zero or less hides the counter instead of showing "0".
        if (unreadMessagesCount > 0) {
            unreadCounter.setText(String.valueOf(unreadMessagesCount));
            unreadCounter.setVisibility(View.VISIBLE);
        } else {
            unreadCounter.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getFolderIconRes(MailBoxFolder folder) {
        // Same order of tests as the other folder adapters: the first match wins, password folders
        // come first, and ic_folder is the fallback.
        return folder.isPasswordFolder() ? R.drawable.ic_folder_lock_folder :
                MailBoxFolder.isIncoming(folder) ? R.drawable.ic_folder_inbox :
                        MailBoxFolder.isSpam(folder) ? R.drawable.ic_folder_spam :
                                MailBoxFolder.isSent(folder) ? R.drawable.ic_folder_sent :
                                        MailBoxFolder.isDraft(folder) ? R.drawable.ic_folder_drafts :
                                                MailBoxFolder.isTrash(folder) ? R.drawable.ic_folder_trash :
                                                        MailBoxFolder.isAllMail(folder) ? R.drawable.ic_folder_archive :
                                                                MailBoxFolder.isVirtualFlagged(folder) ? R.drawable.ic_folder_flagged :
                                                                        MailBoxFolder.isVirtualUnread(folder) ? R.drawable.ic_folder_unreaded :
                                                                                R.drawable.ic_folder;
    }

    /**
     * Receives the folder whose clean button was pressed; only trash and spam folders that have
     * messages show that button.
     */
    public interface OnFolderCleanListener {

        public void onFolderClean(MailBoxFolder folder);
    }
}
