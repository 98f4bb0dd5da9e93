/*
 * Message adapter for search results, which can come from any folder, so each row shows the author
 * in the sender field and the name of the message's folder. createBinder picks the avatar or the
 * plain binder from the show-avatars setting, and both binders send their extra binding to
 * bindFolder, which looks the folder up in the data manager through the access holder. Messages
 * are set through setMessages2, which forwards to the base class.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SearchMailMessagesAdapter")
public class SearchMailMessagesAdapter extends BaseMailMessagesAdapter {

    private static final Log log = Log.forClass(SearchMailMessagesAdapter.class);

    private DataManager dataManager;
    private AccessCallBackHolder accessHolder;

    public SearchMailMessagesAdapter(MailboxDataSource dataSource, Context context, AccessCallBackHolder holder) {
        super(context, dataSource);
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        accessHolder = holder;
    }

    @Override
    ItemBinder<?> createBinder() {
        // The setting is read each time a binder is created, so a change applies only to binders
        // made afterwards.
        return BaseSettingsActivity.isShowAvatars(getContext()) ? createAvatarBinder() : createPlainBinder();
    }

    @Override
    protected ItemBinder<?> createAvatarBinder() {
        return new AvatarBinder() {
            @Override
            void bindExtra(AvatarHolder holder, MailMessage message) {
                showFolder(holder, message);
            }

            @Override
            void bindData(View view, AvatarHolder holder, MailMessage message, int position) {
                super.bindData(view, holder, message, position);
                // Runs after the base binding so that the author replaces whatever the base wrote
                // into the sender view.
                holder.senderView.setText(message.getAuthor());
            }

            void showFolder(AvatarHolder holder, MailMessage message) {
                bindFolder(holder, message);
            }

            @Override
            void bindAvatar(AvatarHolder holder, MailMessage message) {
                MailApplication app = (MailApplication)SearchMailMessagesAdapter.this.getContext().getApplicationContext();
                // The avatar is looked up by the sender's address and name, at the size the base
                // adapter reports.
                app.getImageLoader().displayAvatarForAccount(holder.avatarView, message.getFromAddress(), message.getFromName(),
                        SearchMailMessagesAdapter.this.getAvatarSize(), SearchMailMessagesAdapter.this.getContext());
            }
        };
    }

    public void setMessages2(List<MailMessage> messages){
        setMessages(messages);
    }

    @Override
    protected ItemBinder<?> createPlainBinder() {
        return new PlainBinder() {
            @Override
            void bindData(View view, MessageHolder holder, MailMessage message, int position) {
                super.bindData(view, holder, message, position);
                holder.senderView.setText(message.getAuthor());
            }

            @Override
            void bindExtra(MessageHolder holder, MailMessage message) {
                bindFolder(holder, message);
            }
        };
    }

    private void bindFolder(MessageHolder holder, MailMessage message) {
        MailBoxFolder folder = dataManager.getFolder(accessHolder, message.getFolder());
        // A folder that cannot be found, or whose plain name is empty, hides the label; otherwise
        // the label shows the name resolved against the context.
        if (folder == null || TextUtils.isEmpty(folder.getName())) {
            holder.folderView.setVisibility(View.GONE);
        } else {
            holder.folderView.setVisibility(View.VISIBLE);
            holder.folderView.setText(folder.getName(getContext()));
        }
    }
}
