/*
 * Checks one folder for new mail by chaining sub-commands: construction adds a GetFolderCommand,
 * and onExecuteCommand reacts to each finished sub-command by adding the next one. The folder
 * result leads to a server status request at a computed offset, an OK status leads to folder and
 * message merges, and a partial merge leads to another page or, after repeated partial pages, a
 * folder sync. retryCount, currentFolder and loadedMessages carry state between these steps. When
 * the whole run ends uncancelled with OK status, onDone refreshes the account's unread count and
 * stores the check time.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MessagesStatusCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "CheckNewEmails")
public class CheckNewEmailsCommand extends ru.pelraro.mailbox.cmd.server.CommandRequestFactory {
	private final long folderId;
	private int retryCount = 0;
	private final Dao<MailBoxFolder, Integer> foldersDao;
	private final Dao<MailMessage, Integer> mailsDao;
	private final int pageSize;
	private final int messagesPerPage;
	private final int position;
	private final AsyncDbHandler dbHandler;
	private final String login;
	private final RequestInitiator initiator;
	private final List<MailMessage> loadedMessages;
	private MailBoxFolder currentFolder;
	private boolean hasMoreMessages = true;
	private static final Log LOG = Log.forClass(CheckNewEmailsCommand.class);
	private List<MailBoxFolder> folders;
	public List<MailMessage> newMessages = null;
		
	/**
	 * A BACKGROUND initiator sets the superclass flag to true. login is read first because
	 * requestFolderInfo, called last, needs it together with folderId.
	 */
	public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, RequestInitiator initiator, long folderId, int position, int pageSize) {
		super(context, mailboxContext, initiator.equals(RequestInitiator.BACKGROUND));
		login = getMailboxContext().getProfile().getLogin();
		dbHandler = new AsyncDbHandler();
		mailsDao = MailContentProvider.getMailsDao(context);
		this.pageSize = pageSize;
		this.position = position;
		loadedMessages = new ArrayList<MailMessage>();
		foldersDao = MailContentProvider.getFoldersDao(mContext);
		this.folderId = folderId;
		this.initiator = initiator;
		messagesPerPage = loadMessagesPerPage();
		requestFolderInfo();
	}
	
	public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, long folderId, int position, int pageSize ) {
		this(context, mailboxContext, RequestInitiator.STANDARD, folderId, position, pageSize);
	}
	
	/**
	 * Uses the folder currently held by the mailbox context.
	 */
	public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, RequestInitiator initiator, int position, int pageSize) {
		this(context, mailboxContext,initiator,mailboxContext.getFolderId(), position, pageSize);
	}
	protected void requestFolderInfo() {
		addCommand(new GetFolderCommand(mContext, new AccountValue<Long>(folderId, login)));
	}
	private int loadMessagesPerPage(){
		return BaseSettingsActivity.getMessagesPerPage(mContext);
	}
	
	@Override
	protected void onDone() {
		super.onDone();
		if(!isCancelled() && statusOK()) {
			updateUnreadCount();
			saveLastCheckDate();
		}
	}

	/**
	 * Reads every folder of this account, totals their unread counts and stores the sum for the
	 * login; any query failure is printed and skipped, leaving the count unchanged. The queried
	 * list is kept for getFolders, which stays null until this succeeds.
	 */
	private void updateUnreadCount() {
		try {
			QueryBuilder<MailBoxFolder, Integer> foldersQuery = foldersDao.queryBuilder();
			foldersQuery.where().eq("account", login);
			folders = dbHandler.queryBlocking(foldersDao, foldersQuery);
			int unreadCount = CommonDataManager.getTotalUnreadCount(folders);
			CommonDataManager.setUnreadCount(mContext, getMailboxContext().getProfile().getLogin(), unreadCount);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The key adds the folder id to a fixed prefix, e.g. folder 5 gives "last_checkout_date5";
	 * commit writes synchronously.
	 */
	private void saveLastCheckDate() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		edit.putLong("last_checkout_date" + folderId, System.currentTimeMillis());
		edit.commit();
	}
	

	/**
	 * Needs currentFolder, so it only works after GetFolderCommand has returned. For position 0,
	 * paging moves forward: pageSize 20 and retryCount 2 give 40. Otherwise it moves backward with
	 * a margin of 5: position 50, retryCount 1 and pageSize 20 give 25. The value is clamped to 0
	 * through messagesCount - 1, e.g. 40 with 30 messages becomes 29, and an empty folder gives 0.
	 */
	private int computeOffset() {
		int offset;
		if (position == 0) {
			offset = position + retryCount * pageSize;
		} else {
			offset = position - retryCount * pageSize - 5;
		}
		return Math.max(Math.min(offset, currentFolder.getMessagesCount() - 1), 0);
	}

	public int getPosition() {
		return position;
	}

	public List<MailBoxFolder> getFolders() {
		return folders;
	}

	private void onFolderSynced() {

	}

	/**
	 * Picks the server's copy of the current folder by id so counts are fresh; keeps the old
	 * object when the list lacks it.
	 */
	private MailBoxFolder findCurrentFolder(List<MailBoxFolder> folders) {

		for (MailBoxFolder folder : folders) {
			if (folder.getId().equals(currentFolder.getId()))
				return folder;
		}

		return currentFolder;

	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T onExecuteCommand(AbstractCommand<?, T> c) {
		// The superclass runs the sub-command first. Each branch below acts only on a non-null
		// result, and the result is passed on unchanged.
		Object result = super.onExecuteCommand(c);
		if (c instanceof GetFolderCommand && result != null) {
			currentFolder = ((GetFolderCommand.FolderResult)result).getFolder();
			addCommand(new MessagesStatusCommand(mContext, new MessagesStatusCommand.Params(getMailboxContext(),
					pageSize, computeOffset(),  folderId, messagesPerPage), initiator));
		} else if (c instanceof MessagesStatusCommand && result != null) {
			if (ServerCommandBase.statusOK(result)) {
				MessagesStatusCommand.StatusResult data = (MessagesStatusCommand.StatusResult) ((MessagesStatusCommand) c)
						.getOkData((CommandResult) result);
				// newMessages holds only the latest page, while loadedMessages collects every page
				// for a later folder sync.
				newMessages = new ArrayList<MailMessage>(data.getMessages());
				List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>(data.getFolders());
				loadedMessages.addAll(newMessages);
				currentFolder = findCurrentFolder(folders);
				// For example, position 0, pageSize 20 and 30 messages give true, which allows
				// retries after a partial merge.
				hasMoreMessages = getPosition() + pageSize < currentFolder.getMessagesCount();
				addCommand(new MergeFoldersCommand(foldersDao, new MergeCommand.MergeParams<>(folders, login)));
                onFolderSynced();
                
                Dao<MailMessageContent, Integer> mailsContentDao = MailContentProvider.getMailsContentDao(mContext);
                // computeOffset runs again after currentFolder was refreshed, so the clamp uses
                // the server's message count.
                addCommand(new MergeMessagesCommand(mailsDao, mailsContentDao, new MergeCommand.MergeParams<>(newMessages, position, computeOffset(),
                                pageSize, folderId, login)));
			}
		} else if (c instanceof MergeMessagesCommand && result != null) {
			MergeMessagesCommand.MessagesMergeParams mergeResult = (MergeMessagesCommand.MessagesMergeParams) result;
			if(!mergeResult.isFull() && hasMoreMessages) {
				// Retries 1 through 5 request a page at the shifted offset; the sixth adds the
				// sync command instead and requests no further page.
				retryCount ++;
				// after several partial pages, sync the folder with the messages loaded so far
				if(retryCount > 5) {
					addCommand(new SyncFolderMessagesCommand(mContext, new SyncFolderMessagesCommand.Params(folderId, login, loadedMessages)));
				} else {
					addCommand(new MessagesStatusCommand(mContext, new MessagesStatusCommand.Params(getMailboxContext(),
						pageSize, computeOffset(), folderId, messagesPerPage), initiator));
				}
			}
			String messageId = mergeResult.getLastMessageId();
			// Stores the last message id when the merge reported one or changed anything.
			if(messageId != null || mergeResult.isChanged()) {
				addCommand(new UpdateFolderLastMessageId(mContext, new UpdateFolderLastMessageId.Params(getMailboxContext(),
						folderId, messageId, mergeResult.isChanged())));
			}
		}
		return (T)result;
	}
}
