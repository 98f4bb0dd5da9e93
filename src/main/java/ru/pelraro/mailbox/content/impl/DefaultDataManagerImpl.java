/*
 * Implements the mailbox data layer on top of CommonDataManager. Most public methods first check
 * that the current or named account is authorized. They then build one command, or an ordered
 * sequence of commands, and pass it to submitRequest with a callback that reports authorization
 * errors, forwards the result to the caller's listener and often sends a change notification for
 * the account's messages, filters or profile. Reads of folders, headers and filters come straight
 * from the local cache; on a cache miss a sync command is submitted and the cached value, which
 * may be empty or null, is returned at once. Two in-memory folders with negative ids are merged
 * into folder lists, and one search result is kept in memory keyed by search object and login.
 * Logout and session termination clear notifications, caches, stored credentials and preferences,
 * and pause the request arbiter once the account list is empty.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.arbitor.RequestArbitor.CompletionListener;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AddFilterOverLimitCommand;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.ChangeAvatarFlowCommand;
import ru.pelraro.mailbox.cmd.ClearAvatarCacheCommand;
import ru.pelraro.mailbox.cmd.CommandSequence;
import ru.pelraro.mailbox.cmd.FilterSendersCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.MailHeadersLoader;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.MarkMessagesCommand;
import ru.pelraro.mailbox.cmd.MoveMessagesCommand;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.RefreshFiltersCommand;
import ru.pelraro.mailbox.cmd.RemoveAccountCommand;
import ru.pelraro.mailbox.cmd.RemoveFolderMessagesCommand;
import ru.pelraro.mailbox.cmd.ReplyCommand;
import ru.pelraro.mailbox.cmd.SearchPeopleFlowCommand;
import ru.pelraro.mailbox.cmd.SyncFoldersCommand;
import ru.pelraro.mailbox.cmd.UpdateFilterAndFetchCommand;
import ru.pelraro.mailbox.cmd.attachments.SaveAttachmentCmd;
import ru.pelraro.mailbox.cmd.sendmessage.ComplexSendMessage;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangeNameCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CheckRegTokenCommand;
import ru.pelraro.mailbox.cmd.server.ClearAccountPasswordCommand;
import ru.pelraro.mailbox.cmd.server.CloudAttachCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ConfirmCurrentPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RefreshUserDataCommand;
import ru.pelraro.mailbox.cmd.server.RemoveMobileCommand;
import ru.pelraro.mailbox.cmd.server.RemoveTempFileCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchCmd;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.SyncRequestCmd;
import ru.pelraro.mailbox.cmd.server.TerminateSessionCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.cmd.server.UpdateSessionCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

@Log.LogConfig(level = Log.Level.D, tag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

	private static final Log LOG = Log.forClass(DefaultDataManagerImpl.class);

	/**
	 * In-memory folders keyed by the ids -2 and -3. They never enter the folders cache, so
	 * getFolder consults this map before the cache, getAllFolders appends them, and getRealFolders
	 * leaves them out.
	 */
	private Map<Long, MailBoxFolder> virtualFolders = new HashMap<Long, MailBoxFolder>();

    /**
     * One-entry search cache: the last result list plus the search object and login it belongs to.
     * cacheSearchResult sets all three together and clearSearchCache nulls all three, so after any
     * clear the result list is null rather than the empty list it starts as.
     */
    private List<MailMessage> mSearchResult = new ArrayList<MailMessage>();
    private MailboxSearch mSearchParams = null;
    private String mSearchAccount = null;

    private CommandRequestFactory mSendMessageCommand;

    /**
     * The virtual folders are built only after the superclass constructor returns, because their
     * labels come from string resources read through getApplicationContext(); a SQLException from
     * the superclass aborts construction.
     */
    public DefaultDataManagerImpl(Application context, String dbHelperName) throws SQLException {
        super(context, dbHelperName);
        initVirtualFolders();
    }


	/**
	 * Each folder gets the same id as its map key, so getFolder(-2) returns a folder whose own
	 * getId() is also -2.
	 */
	private void initVirtualFolders() {
		virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_unread), -2L));
		virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_flagged), -3L));
	}

	@Override
	public void getMailMessage(AccessCallBackHolder errorHandler, String msgId, final boolean needContent, CompletionListener completionListener, RequestInitiator requestInitiator) throws AccessibilityException {
		// The folder checked is the current context's folder, not one derived from msgId, so the
		// caller must already have selected the message's folder. A failed check throws
		// AccessibilityException before any command is built.
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, getMailboxContext().getFolderId()));
		final MailboxContext context = getMailboxContext();
		GetMailMessageCmd getMailMessageCmd = new GetMailMessageCmd(getApplicationContext(), getMailboxContext(), msgId, needContent, requestInitiator);

        // Submitted with 0 as the second argument, where most requests here pass 1. The checked
        // callback drops the caller's listener when the command ends cancelled.
        submitRequest(getMailMessageCmd, 0,
                new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, completionListener) {
			@Override
			public void onCommandComplete(AbstractCommand cmd) {
				super.onCommandComplete(cmd);

				if (!cmd.isCancelled()) {
					// Only an uncancelled load hands its content to onEmailBodyLoaded; a cancelled
					// one leaves any previously loaded body in place.
					onEmailBodyLoaded(((GetMailMessageCmd) cmd).getContent());
				}

			}
		});
	}

	@Override
    public Cancelable replyMailMessage(AccessCallBackHolder errorHandler, final String account, String replyMsgId, String comments, CompletionListener completionListener) throws AccessibilityException {
		// A fresh context is built for the named account rather than taken from the current
		// selection, so a reply can be sent from an account that is not currently shown.
		final MailboxContext context = getMailboxContextAndCheckAccess(account);
		ReplyCommand reply = new ReplyCommand(getApplicationContext(), context, replyMsgId, comments);
        // The unchecked callback forwards to the listener even when the command was cancelled, so
        // that listener has to test isCancelled itself.
        submitRequest(reply, 0, new OnAuthCommandCompletedWithListenerUnchecked(errorHandler, context.getProfile().getLogin(), this, completionListener) {
			@Override
			public void onCommandComplete(AbstractCommand cmd) {
				super.onCommandComplete(cmd);

				if (!cmd.isCancelled()) {
					// The change notice uses the account argument, which is the same login the
					// context was built from.
					notifyResourceChanged(MailMessage.getContentUri(account));
				}
			}
		});
		// The command is returned so the caller can cancel the reply while it runs.
		return reply;
	}

	@Override
	public void getSearchSuggestion(AccessCallBackHolder errorHandler, CompletionListener completionListener) throws AccessibilityException {
		// Only authorization is checked, because no folder is involved in the people search; the
		// result reaches the caller only if the command is not cancelled.
		getAccessChecker().checkAuthorizedAccess();
		final MailboxContext context = getMailboxContext();
        submitRequest(new SearchPeopleFlowCommand(getApplicationContext(), context), 0,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, completionListener)
		);
	}

	@Override
	public List<MailBoxFolder> getAllFolders(AccessCallBackHolder errorHandler) throws AccessibilityException {
		// A new list is built, so appending the virtual folders cannot alter the list held by the
		// folders cache. Virtual folders always come after the real ones, in HashMap value order.
		List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>(getFoldersInternal(errorHandler));
		folders.addAll(virtualFolders.values());
		return folders;
	}

	@Override
	public List<MailBoxFolder> getRealFolders(AccessCallBackHolder errorHandler) throws AccessibilityException {
		return getFoldersInternal(errorHandler);
	}

	/**
	 * Returns whatever the folders cache holds right now. When it is empty, a SyncFoldersCommand
	 * is submitted and this call still returns the empty list, so callers must read again after
	 * the sync reports back.
	 */
	private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder errorHandler) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		List<MailBoxFolder> list = getCache().getFoldersCache().getAll();
		final MailboxContext context = getMailboxContext();
		if (list.size() == 0) {
			submitRequest(new SyncFoldersCommand(getApplicationContext(), getMailboxContext()), 0,
					new OnAuthorizedCommandCompleted(errorHandler, context.getProfile().getLogin(), this));
		}
		return list;
	}

	@Override
	public MailBoxFolder getFolder(AccessCallBackHolder errorHandler, long folderId) {
		MailBoxFolder folder;
		if (virtualFolders.containsKey(folderId)) {
			folder = virtualFolders.get(folderId);
		} else {
			folder = getCache().getFoldersCache().get(folderId);
			final MailboxContext context = getMailboxContext();
			// The profile test lets this run before any account is selected without failing on
			// getLogin().
			if (folder == null && context.getProfile() != null) {
                submitRequest(new SyncFoldersCommand(getApplicationContext(), getMailboxContext()), 1,
                        new OnAuthorizedCommandCompleted(errorHandler, context.getProfile().getLogin(), this));
			}
		}
		return folder;
	}

	@Override
	public List<MailMessage> getMailHeaders(AccessCallBackHolder errorHandler, long folderId) throws AccessibilityException {
		// Headers come only from the cache; nothing is fetched here even when the folder has no
		// cached headers, unlike getMailHeader.
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, folderId));
		return getCache().getMailHeadersCache().getAll(folderId);
	}

	@Override
	public MailMessage getMailHeader(AccessCallBackHolder errorHandler, long folderId, int offset, DataManager.CacheEmptyObserver observer, CompletionListener listener) throws AccessibilityException {
		// Delegates to the full overload with the STANDARD initiator.
		return getMailHeader(errorHandler, folderId, offset, observer, listener, RequestInitiator.STANDARD);
	}

    @Override
    public MailMessage getMailHeader(AccessCallBackHolder errorHandler, long folderId, int offset, DataManager.CacheEmptyObserver observer, final CompletionListener listener, RequestInitiator requestInitiator) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, folderId));
        final MailboxContext context = getMailboxContext();
        // Worked case: with 60 headers cached and a folder count of 100, offset 60 starts a load,
        // offset 30 does not because it is cached, and offset 100 does not because it lies beyond
        // the count.
        if (needLoadMore(folderId, offset)) {
            submitRequest(new MailHeadersLoader(getApplicationContext(), getMailboxContext(), observer, offset, 60, requestInitiator), 1,
                    new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener) {
                        @Override
                        public void onCommandComplete(AbstractCommand cmd) {
                            super.onCommandComplete(cmd);
                            if (!cmd.isCancelled()) {
                                // The login is read again from the captured context at completion
                                // time to build the messages URI that is announced.
                                notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
                            }
                        }
                    });
        }
		return null;
	}

	@Override
	public List<Filter> getFilters(String account) {
		// The filters cache is shared. setAccountName must come before getAll, because it selects
		// whose filters getAll returns and stays set for later readers of that cache.
		FiltersCache cache = getCache().getFiltersCache();
		cache.setAccountName(account);
		return cache.getAll();
	}

	@Override
	public void refreshFilters(AccessCallBackHolder errorHandler, String account, final CompletionListener completionListener) throws AccessibilityException {
		// Authorization is checked on a new context for the given account. The filter list for
		// that login is announced changed only after an uncancelled refresh.
		final MailboxContext context = getMailboxContextAndCheckAccess(account);
        submitRequest(new RefreshFiltersCommand(getApplicationContext(), context), 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, completionListener) {
					@Override
					public void onCommandComplete(AbstractCommand cmd) {
						super.onCommandComplete(cmd);
						if (!cmd.isCancelled()) {
							notifyResourceChanged(Filter.getContentUri(context.getProfile().getLogin()));
						}
					}
				});
	}

	@Override
	public void deleteFilter(AccessCallBackHolder errorHandler, final CompletionListener listener, String account, String... ids) throws AccessibilityException {
		final MailboxContext context = getMailboxContextAndCheckAccess(account);

		// The empty braces create an anonymous subclass of CommandSequence, the form every
		// sequence in this class uses.
		CommandSequence cs = new CommandSequence<DeleteFilter>(getApplicationContext(), context) {
		};
		// Deletion is queued first and the filter refresh after it, so the refreshed list is
		// fetched after the removal. An empty ids array still builds and submits the sequence.
		cs.addCommand(new DeleteFilter(getApplicationContext(), new DeleteFilter.Params(context, ids)));
		cs.addCommand(new RefreshFiltersCommand(getApplicationContext(), context));
        submitRequest(cs, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	/**
	 * Decides whether the header at position needs fetching. A position already covered by the
	 * local cache never does; otherwise it does when the position is below the folder's message
	 * count, or when the position is 0 and that count is 0.
	 */
	private boolean needLoadMore(long folderId, int position) {
		int localSize = getCache().getMailHeadersCache().sizeInFolder(folderId);
		MailBoxFolder folder = getCache().getFoldersCache().get(folderId);
        int remoteSize;
        // A folder missing from the folders cache is treated as having no remote messages, so only
        // position 0 can start a load for it.
        if (folder == null) {
            remoteSize = 0;
        } else {
            remoteSize = folder.getMessagesCount();
        }
		// Examples: local 0, remote 0, position 0 gives true, so an empty or uncounted folder
		// still gets one load. Local 0, remote 0, position 5 gives false. Local 20, remote 50,
		// position 20 gives true. Local 20, remote 50, position 10 gives false.
		return position < localSize ? false : position < remoteSize || (position == 0 && remoteSize == 0);
	}

	@Override
	public void cleanFolder(AccessCallBackHolder errorHandler, long id, CompletionListener listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, id));
        // The cast requires the current context to be a BaseMailboxContext. setFolder changes that
        // shared current context, so afterwards every method reading
        // getMailboxContext().getFolderId() sees id.
        BaseMailboxContext context = (BaseMailboxContext) getMailboxContext();
        context.setFolder(id);
        submitRequest(new RemoveFolderMessagesCommand(getApplicationContext(), context, id), 1,
                new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void updateFolder(AccessCallBackHolder errorHandler, MailBoxFolder folder, final CompletionListener listener) throws AccessibilityException {
		// Unlike most methods, this one builds its own context and access checker from the
		// folder's account name. The checks therefore cover that account and this folder rather
		// than the current selection, and the shared context is left alone.
		MailboxProfile profile = getAccount(folder.getAccountName());
		final MailboxContext context = new BaseMailboxContext(profile);
		MailboxAccessChecker accessChecker = new MailboxAccessChecker(getApplicationContext(), context);
		accessChecker.checkAuthorizedAccess().checkFolderAccess(folder);
		CommandSequence<UpdateFolder> commandSequence;
		commandSequence = new CommandSequence<UpdateFolder>(getApplicationContext(), context) {
		};
		// The folder change is queued first and a SyncMessagesCommand after it, so the sync runs
		// only once the change has been sent.
		commandSequence.addCommand(new UpdateFolder(getApplicationContext(), new UpdateFolder.Params(context, folder.getId(), folder.getName())));

		SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(context, 0L, 0, 0);
		commandSequence.addCommand(new SyncMessagesCommand(getApplicationContext(), params));
		submitRequest(commandSequence, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void deleteFolder(AccessCallBackHolder errorHandler, MailBoxFolder folder, final CompletionListener listener) throws AccessibilityException {
		MailboxProfile profile = getAccount(folder.getAccountName());
		// The folder id is set on this private context, not on the shared one; cleanFolder, by
		// contrast, changes the shared context.
		final MailboxContext context = new BaseMailboxContext(profile);
		((BaseMailboxContext)context).setFolder(folder.getId());

		MailboxAccessChecker accessChecker = new MailboxAccessChecker(getApplicationContext(), context);
		accessChecker.checkAuthorizedAccess().checkFolderAccess(folder);
		CommandSequence<DeleteFolder> commandSequence;
		commandSequence = new CommandSequence<DeleteFolder>(getApplicationContext(), context) {
		};
		// As in updateFolder, the deletion is queued ahead of the follow-up SyncMessagesCommand,
		// and both run under the same private context.
		commandSequence.addCommand(new DeleteFolder(getApplicationContext(), new DeleteFolder.Params(context, folder.getId())));

		SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(context, 0L, 0, 0);
		commandSequence.addCommand(new SyncMessagesCommand(getApplicationContext(), params));
		submitRequest(commandSequence, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void markMail(AccessCallBackHolder errorHandler, CompletionListener completionListener, MarkMessageCommand.MARK_OPERATION action, String... mail) throws AccessibilityException {
		// The source folder is the current one, so the ids in mail must belong to it. The account
		// overload below checks only authorization, not folders.
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, getCurrentFolderId()));
		markMailInternal(errorHandler, completionListener, getMailboxContext(), action, mail);
	}

	@Override
	public void markMail(AccessCallBackHolder errorHandler, CompletionListener completionListener, String account, MarkMessageCommand.MARK_OPERATION action, String... mail) throws AccessibilityException {
		// No folder check here: only the named account's authorization is tested before marking.
		markMailInternal(errorHandler, completionListener, getMailboxContextAndCheckAccess(account), action, mail);
	}
	private void markMailInternal(AccessCallBackHolder errorHandler, final CompletionListener listener,
								  final MailboxContext context, MarkMessageCommand.MARK_OPERATION action, String[] ids) {
		MarkMessagesCommand markMessagesCommand;
		markMessagesCommand = new MarkMessagesCommand(getApplicationContext(), context, action, ids);
        submitRequest(markMessagesCommand, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener) {
					@Override
					public void onCommandComplete(AbstractCommand cmd) {
						super.onCommandComplete(cmd);
						// There is no isCancelled test, so the change notice and the offline-data
						// sync request run for cancelled commands too, both for the context's
						// login.
						notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				}
		);
	}

	@Override
	public void moveMail(AccessCallBackHolder errorHandler, long folderId, CompletionListener completionListener, String... mail) throws AccessibilityException {
		// Both the current folder and the target folder are checked. For a target not yet cached,
		// getFolder returns null to the check and also starts a folder sync.
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, getCurrentFolderId()), getFolder(errorHandler, folderId));
		moveMailInternal(errorHandler, completionListener, getMailboxContext(), folderId, mail);
	}

	@Override
	public void moveMail(AccessCallBackHolder errorHandler, String account, long folderId, CompletionListener completionListener, String... mail) throws AccessibilityException {
		moveMailInternal(errorHandler, completionListener, getMailboxContextAndCheckAccess(account), folderId, mail);
	}

	private void moveMailInternal(AccessCallBackHolder errorHandler, final CompletionListener listener,
								  final MailboxContext context, long folderId, final String[] mails) {
		// The fourth argument is 4, whereas the spam moves pass 2; its meaning lies inside
		// MoveMessagesCommand.
		MoveMessagesCommand moveMessagesCommand = new MoveMessagesCommand(getApplicationContext(), context, folderId, 4, mails);
        submitRequest(moveMessagesCommand, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener) {
					@Override
					public void onCommandComplete(AbstractCommand cmd) {
						super.onCommandComplete(cmd);
						// The headers cache is updated for the moved ids before the change notice,
						// so observers reacting to that notice read the updated cache; like
						// marking, this runs even when the command was cancelled.
						getCache().getMailHeadersCache().updateMailMessages(context.getProfile().getLogin(), mails);
						notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				}
		);
	}

	@Override
	public void refreshMailHeaders(AccessCallBackHolder errorHandler, final long folderId, CompletionListener completionListener) throws AccessibilityException {
		// Delegates with the STANDARD initiator.
		refreshMailHeaders(errorHandler, folderId, completionListener, RequestInitiator.STANDARD);
	}

	@Override
	public void refreshMailHeaders(AccessCallBackHolder errorHandler, final long folderId, CompletionListener completionListener, RequestInitiator requestInitiator) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, folderId));
		final MailboxContext context = getMailboxContext();
		SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(context, folderId, 0, 60);
		AbstractCommand syncMessagesCmd = new SyncMessagesCommand(getApplicationContext(), params, requestInitiator);
		// The sync command is wrapped by CommandRequestFactory.createRequest, and it is this
		// wrapper that is submitted and later passed to the callback.
		AbstractCommand sendMessagesCmd = CommandRequestFactory.createRequest(getApplicationContext(), context, syncMessagesCmd);
        submitRequest(sendMessagesCmd, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, completionListener) {
					@Override
					public void onCommandComplete(AbstractCommand cmd) {
						super.onCommandComplete(cmd);
						if (!cmd.isCancelled()) {
							// On an uncancelled run, onCheckNewMailsCompeted receives the folder
							// id before the messages change notice goes out.
							onCheckNewMailsCompeted(folderId);
                            notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
						}
					}
				});
	}

	@Override
	public void markAsSpam(AccessCallBackHolder errorHandler, CompletionListener completionListener, String... mail) throws AccessibilityException {
		// Folder 950 is both the destination checked here and the move target in
		// markAsSpamInternal; these two ids have to stay the same.
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, getCurrentFolderId()), getFolder(errorHandler, 950L));
		markAsSpamInternal(errorHandler, completionListener, getMailboxContext(), mail);
	}

	@Override
	public void markAsSpam(AccessCallBackHolder errorHandler, CompletionListener completionListener, String account, String... mail) throws AccessibilityException {
		markAsSpamInternal(errorHandler, completionListener, getMailboxContextAndCheckAccess(account), mail);
	}

	private void markAsSpamInternal(AccessCallBackHolder errorHandler, final CompletionListener listener,
									final MailboxContext context, final String[] mails) {
		// Same flow as moveMailInternal, but with the fixed destination 950 and 2 as the fourth
		// argument.
		MoveMessagesCommand moveMessagesCommand = new MoveMessagesCommand(getApplicationContext(), context, 950L, 2, mails);
        submitRequest(moveMessagesCommand, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener) {
					@Override
					public void onCommandComplete(AbstractCommand cmd) {
						super.onCommandComplete(cmd);
						getCache().getMailHeadersCache().updateMailMessages(context.getProfile().getLogin(), mails);
						notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				}
		);
	}

    @Override
    public void searchMailMessages(AccessCallBackHolder errorHandler, final MailboxSearch search, int offset, int length, CompletionListener listener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        final MailboxContext context = getMailboxContext();
        // The command is held in a final local so the callback can read its messages without
        // casting the command it receives.
        final  SearchCmd cmd = new SearchCmd(getApplicationContext(), context, offset, length, search);
        submitRequest(cmd, 1,
                new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener) {
					@Override
					public void onCommandComplete(AbstractCommand command) {
						super.onCommandComplete(command);
						if (!command.isCancelled()) {
							// Only an uncancelled search is cached, keyed by the search object and
							// the callback's login. Offset and length are not part of the key, so
							// fetching another page replaces the earlier page.
							cacheSearchResult(search, cmd.getMessages(), getLogin());
						}
					}
				});
    }

    @Override
    public void markNoSpam(AccessCallBackHolder errorHandler, CompletionListener completionListener, String... mail) throws AccessibilityException {
        // Destination folder 0 is access-checked together with the current folder and is the move
        // target below. Unlike the other moves, there is no account overload or shared helper.
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(errorHandler, getCurrentFolderId()), getFolder(errorHandler, 0L));
        final MailboxContext context = getMailboxContext();
        MoveMessagesCommand moveMessagesCommand = new MoveMessagesCommand(getApplicationContext(), context, 0L, 2, mail);
        submitRequest(moveMessagesCommand, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, completionListener) {
					@Override
					public void onCommandComplete(AbstractCommand cmd) {
						super.onCommandComplete(cmd);
						// Uses the varargs array mail directly; the cache update and change notice
						// run whether or not the command was cancelled.
						getCache().getMailHeadersCache().updateMailMessages(context.getProfile().getLogin(), mail);
						notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				});
    }

    /**
     * Refresh user data command,
     *
     */
    @Override
    public void refreshUserDataWithoutAuth() {
        // There is no access check and no completion listener. The refresh is wrapped by the
        // factory for the current context, and its outcome is reported to no caller.
        final MailboxContext context = getMailboxContext();
        RefreshUserDataCommand cmd = new RefreshUserDataCommand(getApplicationContext(), new MailboxParams(context));
        AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, cmd);
        submitRequest(command, 1);
    }


    @Override
    public void refreshUserData(final MailboxContext context, CompletionListener completionListener) {

        // The factory request is created for the given context and the refresh command is added to
        // it, instead of being passed in at creation as in refreshUserDataWithoutAuth.
        CommandRequestFactory cmd = CommandRequestFactory.createRequest(getApplicationContext(), context);
        cmd.addCommand(new RefreshUserDataCommand(getApplicationContext(), new MailboxParams(context)));
        submitRequest(cmd, 1, new CompletionListener() {
            @Override
            public void onCommandComplete(AbstractCommand commandResult) {
                // A NotAuthorizedResult or a PayloadResult marks the account as needing login
                // again: its stored password is cleared and the same unauthorized flag that
                // terminateSession writes is set in its user data.
                if (commandResult.getResult() instanceof CommandResult.NotAuthorizedResult || commandResult.getResult() instanceof CommandResult.PayloadResult) {
                    Account account = new Account(context.getProfile().getLogin(), "com.my.mail");
                    setUnauthorizedData(account, getApplicationContext());
                }
                // The caller's listener is called for every result, including the two handled
                // above, so it must not be null.
                completionListener.onCommandComplete(commandResult);
            }

            private void setUnauthorizedData(Account a, Context context) {
                AccountManager accountManager = AccountManager.get(context);
                accountManager.setPassword(a, null);
                accountManager.setUserData(a, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    @Override
    public void changeName(final String account, AccessCallBackHolder holder, String first, String last, final CompletionListener listener) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(account);
        // The name change is queued first and clearing of the login's avatar cache after it.
        CommandSequence cs = new CommandSequence<ChangeNameCommand>(getApplicationContext(), context) {
        };
        ChangeNameCommand cmd2 = new ChangeNameCommand(getApplicationContext(), new ChangeNameCommand.Params(context, first, last));
        cs.addCommand(cmd2);
        cs.addCommand(new ClearAvatarCacheCommand(getApplicationContext(), new ClearAvatarCacheCommand.AvatarParams(context.getProfile().getLogin())));
        submitRequest(cs, 1, new OnAuthCommandCompletedWithListenerUnchecked(holder, context.getProfile().getLogin(), this, listener) {
			@Override
			public void onCommandComplete(AbstractCommand cmd) {
				super.onCommandComplete(cmd);
				// With the unchecked callback and no isCancelled test, the profile change is
				// announced even for a cancelled run.
				notifyResourceChanged(MailboxProfile.getContentUri(account));
			}
		});
    }

    @Override
    public Cancelable startSendingAvatarImage(final String account, AccessCallBackHolder errorHandler, final String avatarFilePath, final ProgressListener<ChangeAvatarCommand.Progress> listener, CompletionListener completionListener) throws AccessibilityException {
    	final MailboxContext context = getMailboxContextAndCheckAccess(account);
    	// The flow command is both the submitted request and the Cancelable handed back to the
    	// caller.
    	ChangeAvatarFlowCommand flow = new ChangeAvatarFlowCommand(getApplicationContext(), context, avatarFilePath, listener);
        submitRequest(flow, 1, new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, completionListener));
        return flow;
    }

	@Override
	public Cancelable addAvatar(MailboxContext context, String path, ProgressListener<ChangeAvatarCommand.Progress> progressListener, CompletionListener completionListener) {
		// The given context is used as is, with no access check. The upload is queued first and
		// RemoveTempFileCmd for the same path after it, and the caller's listener goes straight to
		// submitRequest without authorization-error handling.
		CommandSequence<ChangeAvatarCommand> flow = new CommandSequence<ChangeAvatarCommand>(getApplicationContext(), context) {
		};
		ChangeAvatarCommand changeAvatarCommand = new ChangeAvatarCommand(getApplicationContext(), new ChangeAvatarCommand.Params(context, path), progressListener);
		flow.addCommand(changeAvatarCommand);
		RemoveTempFileCmd removeAvatarCommand = new RemoveTempFileCmd(path);
		flow.addCommand(removeAvatarCommand);
        submitRequest(flow, 1, completionListener);
		return flow;
	}

	@Override
	public void deleteProfile(MailboxProfile account, DataManager.LogoutLastAccountListener logoutLastAccountListener) {
        // Logs out the given profile with no extra command added to the background removal.
        logout(new BaseMailboxContext(account), null, logoutLastAccountListener);
	}

	@Override
	public void requestLogout(DataManager.LogoutLastAccountListener logoutLastAccountListener) {
		// The session command is built from the origin context's profile. It runs in logout's
		// background sequence, after the account removal command.
		final AbstractCommand cmd = new UpdateSessionCommand(getApplicationContext(), getMailboxContextOrigin().getProfile());
        logout(getMailboxContext(), cmd, logoutLastAccountListener);
	}

    /**
     * Clears per-account notifications and the image cache, then cancels the running request. The
     * profile is then dropped from the caches, and the next account is selected or, when none
     * remains, app-wide registrations are torn down. Account removal itself runs in the
     * background.
     */
    private void logout(MailboxContext context, final AbstractCommand cmd, final DataManager.LogoutLastAccountListener logoutLastAccountListener) {
        final MailboxProfile profile = context.getProfile();

        ShowNotificationTask.clearActionErrorNotification(getApplicationContext(), profile.getLogin());
        ShowNotificationTask.clearNotification(getApplicationContext(), profile.getLogin());

        ((MailApplication) getApplicationContext()).getImageLoader().clearCache();
        RequestArbitor.getInstance().cancelCurrent();

        // The profile is flagged and removed from the cache before the next profile is chosen.
        removeAccountFromCache(profile);
        AddressBookFragment.removeContactsForAccount(context.getProfile().getLogin());
        // getNextMailboxProfile skips this profile, so the result is another account or null.
        MailboxProfile profileToSet = getNextMailboxProfile(profile);
        // setAccount is skipped when the origin already holds the next profile. When no profile
        // remains it is called with null, which also clears the search cache through the override
        // below.
        if (!getMailboxContextOrigin().getProfile().equals(profileToSet)) {
            setAccount(profileToSet);
        }
        // A null next profile means this was the last account. Only then are the last-account
        // listener called, the widget counter hidden, push unregistered, unregisterAll run and the
        // saved current login removed.
        if (profileToSet == null) {
            if (logoutLastAccountListener != null) {
                logoutLastAccountListener.onLogout(profile);
            }
            AppWidgetHelper.hideUnreadCount(getApplicationContext());
            ((MailApplication)getApplicationContext()).getPushTransport().unregister();
            unregisterAll();
            deleteSavedProfile();
        }

        // Account preferences are cleared on every logout, whether or not it was the last account.
        BaseSettingsActivity.clearAccountPreferences(getApplicationContext(), profile.getLogin());

        // The instance initializer adds RemoveAccountCommand first and then the optional extra
        // command, such as the session update from requestLogout. The whole sequence runs through
        // AsyncTaskCommand without blocking this method.
        new AsyncTaskCommand(new MailboxCommandBase() {
            {
                addCommand(new RemoveAccountCommand(DefaultDataManagerImpl.this.getApplicationContext(), profile));
                if (cmd != null) {
                    addCommand(cmd);
                }
            }
        }) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Once the background removal finishes, an empty account list pauses the
                // RequestArbitor singleton; nothing in this class unpauses it.
                if (getAccounts().size() == 0) {
                    RequestArbitor.getInstance().setPaused(true);
                }
            }
        }.execute();
        // Runs immediately, before the background removal has finished.
        clearSearchCache();
    }

	@Override
	public void terminateSession(final String login, final CompletionListener completionListener) {
		// The running request is cancelled before the termination sequence is built and submitted.
		RequestArbitor.getInstance().cancelCurrent();

		// The profile found for login is used without a null test.
		MailboxProfile profile = getAccount(login);
		final MailboxContext context = new BaseMailboxContext(profile);
		final Context applicationContext = getApplicationContext();

		// Termination is queued first and the password clear second, in one sequence whose overall
		// result decides the follow-up below.
		final AbstractCommand[] commands = new AbstractCommand[]{
				new TerminateSessionCommand(applicationContext, new MailboxParams(context)),
				new ClearAccountPasswordCommand(applicationContext, context.getProfile())
		};
		final AbstractCommand command = new CommandSequence<TerminateSessionCommand>(applicationContext, context, commands) {
		};
        submitRequest(command, 1, new CompletionListener() {
			@Override
			public void onCommandComplete(AbstractCommand commandResult) {
				// The status is read from the sequence captured at submit time, not from the
				// callback argument. Only on success are the stored tokens, password and
				// unauthorized flag changed; the listener is then always called and must not be
				// null.
				if(ServerCommandBase.statusOK(command.getResult())) {
					clearSessionInAccountManager();
				}
				completionListener.onCommandComplete(commandResult);
			}

			private void clearSessionInAccountManager() {
				AccountManager accountManager = AccountManager.get(applicationContext);
				Account account = new Account(login, "com.my.mail");
				String[] authTokenTypes = new String[]{
						"ru.pelraro", "security_tokens_extra",
						"ru.pelraro.mpop.token", "ru.pelraro.oauth2.access", "ru.pelraro.oauth2.refresh"};
				// Each of the five token types is set to null for this account, leaving none of
				// them stored.
				for (String authTokenType : authTokenTypes) {
					accountManager.setAuthToken(account, authTokenType, null);
				}
				accountManager.setPassword(account, null);
				accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
			}
		});
	}

	@Override
	public Cancelable startSendingMailMessage(String account, AccessCallBackHolder errorHandler,
												  SendMailParameters.SendMailBuilder sendMail,
												  CompletionListener listener) throws AccessibilityException {
		return startSendMessage(errorHandler, getMailboxContextAndCheckAccess(account), sendMail, listener);
	}

	private Cancelable startSendMessage(AccessCallBackHolder errorHandler, final MailboxContext context, SendMailParameters.SendMailBuilder sendMail, CompletionListener listener) throws AccessibilityException {
		// The builder creates the send parameters for this context, and getCommand gives the flow
		// that is both submitted and returned as the Cancelable.
		ComplexSendMessage flow = sendMail.build(getApplicationContext(), context).getCommand();
        // Submitted with 0 like getMailMessage. With the unchecked callback, the listener also
        // hears about cancelled sends, while the change notice is skipped for them.
        submitRequest(flow, 0, new OnAuthCommandCompletedWithListenerUnchecked(errorHandler, context.getProfile().getLogin(), this, listener) {
			@Override
			public void onCommandComplete(AbstractCommand c) {
				super.onCommandComplete(c);
				if (!c.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}
		});
		return flow;
	}

	@Override
	public void requestSync(Account account, String authority, Bundle extras) {
		// Wraps the account, authority and extras unchanged into SyncRequestCmd and runs it
		// through AsyncTaskCommand with no listener.
		SyncRequestCmd.SyncParams syncParams = new SyncRequestCmd.SyncParams(account, authority, extras);
		AsyncTaskCommand requestSyncCmd = new AsyncTaskCommand(new SyncRequestCmd(syncParams));
		requestSyncCmd.execute();
	}

	private void deleteSavedProfile() {
		// Removing the saved login means no current account is restored from preferences later;
		// commit writes synchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.remove("cur_account_login");
		editor.commit();
	}

	private void removeAccountFromCache(MailboxProfile profile) {
		// The AccountManager entry is flagged as deleted before the profile is removed from the
		// original cache, which is keyed by login.
		Account account = new Account(profile.getLogin(), "com.my.mail");
		AccountManager.get(getApplicationContext()).setUserData(account, "account_key_deleted", "account_value_deleted");
		getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
	}

	public MailboxProfile getNextMailboxProfile() {
		// Based on the origin context's profile, not on the current context.
		return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
	}

	// Returns the first account other than the given one, or null if there is none
	public MailboxProfile getNextMailboxProfile(MailboxProfile profile) {
		// Follows getAccounts() iteration order, so which account counts as next depends on how
		// that collection is ordered.
		Iterator<MailboxProfile> iterator = getAccounts().iterator();
		while (iterator.hasNext()) {
			MailboxProfile next = iterator.next();
			if (!next.equals(profile)) {
				return next;
			}
		}
		return null;
	}

	@Override
	public Cancelable loadAttach(AccessCallBackHolder errorHandler, AttachInformation attachInfo,
									 String messageId, String folderId, String dstPath,
									 ProgressListener<AttachRequestCommand.Progress> listener, CompletionListener completionListener) throws AccessibilityException {
		// Only authorization is checked; the folderId string is not access-checked here.
		getAccessChecker().checkAuthorizedAccess();
		final MailboxContext context = getMailboxContext();
		CommandSequence<AttachRequestCommand> command;

        // The prefetch file location depends on login, folder id, message id, full name and
        // attachInfo.hashCode(), so two AttachInformation objects with different hashes map to
        // different files.
        File attachPrefetchedFile = AttachmentHelper.getAttachPrefetchedFile(getApplicationContext(),
                context.getProfile().getLogin(), folderId, messageId, attachInfo.getFullName(), attachInfo.hashCode());
		// Cloud attachments go through CloudAttachCommand. Every other kind is fetched by
		// AttachRequestCommand and then saved by SaveAttachmentCmd, in that order.
		if (attachInfo instanceof AttachCloud) {
			command = new CloudAttachCommand(getApplicationContext(), context, (AttachCloud) attachInfo, messageId, folderId, listener, dstPath, attachPrefetchedFile);
		} else {
			command = new CommandSequence<AttachRequestCommand>(getApplicationContext(), context) {
			};
			AttachRequestCommand.Params attachRequestParams = new AttachRequestCommand.Params(context, attachInfo, messageId, folderId);
			command.addCommand(new AttachRequestCommand(getApplicationContext(), attachRequestParams, listener));
			// The save step receives the full name, the destination path and the prefetch file
			// location computed above.
			command.addCommand(new SaveAttachmentCmd(new SaveAttachmentCmd.SaveParams(attachInfo.getFullName(), dstPath, attachPrefetchedFile)));
		}
        // The caller's listener is passed directly, so authorization failures are not routed
        // through errorHandler here; the returned command lets the caller cancel the download.
        submitRequest(command, 1, completionListener);
		return command;
	}

	@Override
	public void createFolder(AccessCallBackHolder errorHandler, MailBoxFolder folder, final CompletionListener listener) throws AccessibilityException {
		// Access is checked for the folder's account only, since the folder does not exist on the
		// server yet.
		final MailboxContext context = getMailboxContextAndCheckAccess(folder.getAccountName());
		CommandSequence<CreateFolder> commandSequence;
		commandSequence = new CommandSequence<CreateFolder>(getApplicationContext(), context) {
		};
		// Creation is queued before the follow-up sync, matching updateFolder and deleteFolder.
		commandSequence.addCommand(new CreateFolder(getApplicationContext(), new CreateFolder.Params(context, folder.getName())));

		SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(context, 0L, 0, 0);
		commandSequence.addCommand(new SyncMessagesCommand(getApplicationContext(), params));
        submitRequest(commandSequence, 1,
                new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	/**
	 * Builds a new context for the named account and checks only authorization. No folder is
	 * checked and the shared current context is not changed.
	 */
	private MailboxContext getMailboxContextAndCheckAccess(String account) throws AccessibilityException {
		final MailboxContext context = new BaseMailboxContext(getAccount(account));
		MailboxAccessChecker accessChecker = new MailboxAccessChecker(getApplicationContext(), context);
		accessChecker.checkAuthorizedAccess();
		return context;
	}

	@Override
	public AbstractCommand shareApp(AccessCallBackHolder errorHandler, AbstractCommand onContactsLoaded,
                                    CompletionListener listener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();

        // The caller's command runs wrapped by the factory, and the wrapper, not the original, is
        // returned.
        CommandRequestFactory request = CommandRequestFactory.createRequest(getApplicationContext(), getMailboxContext(), onContactsLoaded);
        submitRequest(request, 1, new OnAuthCommandCompletedWithListenerUnchecked(errorHandler,
                getMailboxContext().getProfile().getLogin(), this, listener));
        return request;
    }

	@Override
	public void loginInFolder(AccessCallBackHolder errorHandler, MailboxContext context, FolderLogin folderLogin, CompletionListener completionListener) throws AccessibilityException {
		// The access check uses the current context's checker, while the folder login runs on the
		// context passed in.
		getAccessChecker().checkAuthorizedAccess();
        submitRequest(new CommandSequence<FolderLoginCommand>(getApplicationContext(), context,
                new AbstractCommand[]{new FolderLoginCommand(getApplicationContext(), new FolderLoginCommand.Params(context, folderLogin))}) {
        }, 1, completionListener);
	}

	@Override
	public void createFilter(String account, AccessCallBackHolder errorHandler, FilterParameters parameters,
									   CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
        // AddFilterOverLimitCommand gets the account's own context; the listener hears only about
        // uncancelled runs.
        submitRequest(new AddFilterOverLimitCommand(getApplicationContext(), context, parameters), 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void updateFilter(String account, AccessCallBackHolder errorHandler, FilterParameters parameters, String filterId,
									   CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
        // The filter id selects the filter to change, and the checked callback drops cancelled
        // results.
        submitRequest(new UpdateFilterAndFetchCommand(getApplicationContext(), context, parameters, filterId), 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void checkFilterExisting(FilterParameters filterParameters, CompletionListener completionListener) {
		final MailboxContext context = getMailboxContext();
        // Runs on the current context with no access check and no authorization-aware callback.
        submitRequest(new FilterSendersCommand(getApplicationContext(), context, filterParameters), 1, completionListener);
	}

	@Override
	public void deleteAccount(AccessCallBackHolder errorHandler, final String account, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		// The command is wrapped by the factory before submission, like the other phone and
		// account commands below.
		RemoveMobileCommand removeMobileCommand = new RemoveMobileCommand(getApplicationContext(), new MailboxParams(context));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, removeMobileCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void callForDeleteAccount(AccessCallBackHolder errorHandler, String account,
									 String phone, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		// The phone argument goes first and the stored phone for this account goes last in the
		// parameters.
		String oldPhone = AccountPhoneSettingsActivity.getStoredPhone(getApplicationContext(), account);
		TokensSendCommand tokensSendCommand = new TokensSendCommand(getApplicationContext(),
				new TokensSendCommand.Params(context, phone, TokensSendCommand.Target.DELETE_ACCOUNT, oldPhone));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, tokensSendCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void callForCheckPhone(AccessCallBackHolder errorHandler, final String account,
								  String phone, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		// Same parameter layout as callForDeleteAccount, with the CHECK_PHONE target instead.
		String oldPhone = AccountPhoneSettingsActivity.getStoredPhone(getApplicationContext(), account);
		TokensSendCommand tokensSendCommand = new TokensSendCommand(getApplicationContext(),
				new TokensSendCommand.Params(context, phone, TokensSendCommand.Target.CHECK_PHONE, oldPhone));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, tokensSendCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void callForChangePhone(AccessCallBackHolder errorHandler, final String account,
								   String oldPhone, String newPhone, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		TokensSendCommand tokensSendCommand = new TokensSendCommand(getApplicationContext(),
				new TokensSendCommand.Params(context, oldPhone, TokensSendCommand.Target.CHANGE_PHONE, newPhone));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, tokensSendCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void checkPhone(final AccessCallBackHolder errorHandler, final String account, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		// Only the account's context is sent; no phone number is passed in.
		ConfirmCurrentPhoneCommand confirmCurrentPhoneCommand = new ConfirmCurrentPhoneCommand(getApplicationContext(), new MailboxParams(context));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, confirmCurrentPhoneCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void checkPhoneConfirm(final AccessCallBackHolder errorHandler, final String account, final String oldPhone,
								  final String code, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		CheckRegTokenCommand checkRegTokenCommand = new CheckRegTokenCommand(getApplicationContext(),
				new DeleteAccountConfirmCommand.Params(context, oldPhone, code));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, checkRegTokenCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void changePhone(final AccessCallBackHolder errorHandler, final String account, final String regToken,
							final String newPhone, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		// The registration token and the new phone travel together in ChangePhoneCommand.Params.
		ChangePhoneCommand changePhoneCommand = new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(context, regToken, newPhone));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, changePhoneCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void changePhoneConfirm(final AccessCallBackHolder errorHandler, final String account, final String oldPhone,
								   final String code, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		ChangePhoneConfirmCommand changePhoneConfirmCommand = new ChangePhoneConfirmCommand(getApplicationContext(),
				new DeleteAccountConfirmCommand.Params(context, oldPhone, code));
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, changePhoneConfirmCommand);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void deleteAccountConfirm(final AccessCallBackHolder errorHandler, final String account, String phone, String code, final CompletionListener listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		// The anonymous subclass makes the post-execute step return a plain CommandResult, so no
		// data from the response is parsed.
		DeleteAccountConfirmCommand cmd = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandResult>(
				getApplicationContext(),
				new DeleteAccountConfirmCommand.Params(context, phone, code)) {
			@Override
			protected CommandResult onPostExecuteRequest(ServerCommandBase.Response aResponse) throws ServerCommandBase.PostExecuteException {
				return new CommandResult();
			}
		};
		AbstractCommand command = CommandRequestFactory.createRequest(getApplicationContext(), context, cmd);
        submitRequest(command, 1,
				new OnAuthCommandCompletedWithListener(errorHandler, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public List<MailMessage> getSearchResultFromCache(MailboxSearch search) {
        try {
            getAccessChecker().checkAuthorizedAccess();
            // The cached list is returned only when the search object equals the stored one and
            // the current login matches the stored login. The list itself is returned, not a copy.
            if (search.equals(mSearchParams) && getMailboxContext().getProfile().getLogin().equals(mSearchAccount)) {
                return mSearchResult;
            }
        } catch (AccessibilityException e) {
            // After an access failure the whole search cache is cleared, so the method returns
            // null in this case and later lookups miss.
            e.printStackTrace();
            clearSearchCache();
        }
        return null;
	}

    @Override
    public void cacheSearchResult(MailboxSearch search, List<MailMessage> messages, String accountName) {
        // The list reference is stored as given; later changes by the caller show up in cached
        // results.
        mSearchResult = messages;
        mSearchAccount = accountName;
        mSearchParams = search;
    }

    private void clearSearchCache() {
        mSearchResult = null;
        mSearchAccount = null;
        mSearchParams = null;
    }

    @Override
    public void setAccount(MailboxProfile profile) {
        // Clearing after every account switch means a new account never receives the previous
        // account's search results.
        super.setAccount(profile);
        clearSearchCache();
    }

    private void requestSyncOfflineData(String login) {
		Account account = new Account(login, "com.my.mail");
		Bundle extras = new Bundle();
		// The manual and expedited flags request an immediate run of the offline-data sync for the
		// account.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		requestSync(account, "com.my.mailbox.offline", extras);
	}

	/**
	 * Forwards to the caller's listener only for commands that were not cancelled; everything else
	 * comes from the unchecked variant.
	 */
	public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

		public OnAuthCommandCompletedWithListener(AccessCallBackHolder errorHandler, String login,
                                                  CommonDataManager manager, CompletionListener listener) {
			super(errorHandler, login, manager, listener);
		}

		@Override
		protected boolean isAllowed(AbstractCommand command) {
			return !command.isCancelled();
		}
	}

	@Log.LogConfig(level = Log.Level.D, tag = "OnAuthCommandCompletedWithListenerUnchecked")
	public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

		private static final Log LOG = Log.forClass(DefaultDataManagerImpl.OnAuthCommandCompletedWithListenerUnchecked.class);
		private CompletionListener listener;

		public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder errorHandler, String login,
                                                           CommonDataManager manager, CompletionListener listener) {
			super(errorHandler, login, manager);
			this.listener = listener;
		}

		@Override
		public void onCommandComplete(AbstractCommand command) {
			// The superclass handling runs before the listener is called, so the listener sees any
			// state that handling has set.
			super.onCommandComplete(command);
			if (isAllowed(command) && listener != null)
				listener.onCommandComplete(command);
		}

		protected boolean isAllowed(AbstractCommand command) {
			return true;
		}
	}
}
