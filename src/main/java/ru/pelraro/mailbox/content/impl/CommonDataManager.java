/*
 * Central state holder for the mail data layer; subclasses complete it with refreshMailHeaders.
 * Construction wires the caches to the DAOs, registers PrefetcherStateListener with RequestArbitor
 * and as a context listener, and starts the account load. Every account or folder change goes
 * through mMailboxContext and then notifyContextChanged. Commands go to the RequestArbitor
 * singleton, and per-account unread counts live in AccountManager user data, not in the caches.
 * Each access check builds a new MailboxAccessChecker over the current context.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.arbitor.RequestArbitor.CompletionListener;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

/**
 * Base of the data manager: owns the current mailbox context, the caches fed by the DAOs, the
 * context listeners and the hand-over of commands to {@link RequestArbitor}.
 * <p>
 * The DAOs of folders, messages, accounts, sessions and filters share one
 * {@link DoubledObjectCache}; every write to it is mirrored on the main thread into the
 * {@link MailCache} that screens read and observe. Accounts are loaded in the background at
 * construction; {@link #isInitialized()} turns true once they are in the cache and the last
 * active account is current.
 */
@Log.LogConfig(level = Log.Level.D, tag = "CommonDataManager")
public abstract class CommonDataManager extends ResourceObservable implements DataManager {
    private static final Log LOG = Log.forClass(CommonDataManager.class);

    /**
     * Preference key under which setAccount stores the current login.
     */
    private static final String PREF_CURRENT_LOGIN = "cur_account_login";

    private final Application mContext;
    private final BaseMailboxContext mMailboxContext;
    private final MailCache mCache;
    private final DoubledObjectCache mOriginalCache;
    private final PrefetcherStateListener mPrefetcherStateListener;
    private final List<ContextChangedListener> mContextChangedListeners = new CopyOnWriteArrayList<ContextChangedListener>();

    /**
     * Goes from false to true once, in onInitialized, and never back.
     */
    private boolean mInitialized;
    /**
     * One-shot and single: setting a second listener replaces the first. A listener set after
     * initialization is never called, so callers check isInitialized first.
     */
    private Runnable mInitializedListener;
    /**
     * Stays true until the account load reports otherwise.
     */
    private boolean mAllAccountsInAccountManager = true;

    public CommonDataManager(Application context, String lastActiveLogin) throws SQLException {
        mContext = context;
        setUriMapper(new UriMapper());
        // Starts with no profile. loadAccounts sets one once the accounts are read.
        mMailboxContext = new BaseMailboxContext(null);
        mCache = new MailCache(mMailboxContext, this);
        // CacheHandler forwards writes into mCache, so the MailCache must exist first. Both must
        // exist before any DAO is handed the shared cache.
        mOriginalCache = new DoubledObjectCache(new CacheHandler(mCache));
        setObjectCache(MailContentProvider.getFoldersDao(context));
        setObjectCache(MailContentProvider.getMailsDao(context));
        setObjectCache(MailContentProvider.getAccountDao(context));
        setObjectCache(MailContentProvider.getSessionDao(context));
        setObjectCache(MailContentProvider.getFilterDao(context));

        mPrefetcherStateListener = new PrefetcherStateListener(this);
        RequestArbitor.getInstance().setListener(mPrefetcherStateListener);
        // The same listener receives both the arbitor's events and context changes.
        addContextChangedListener(mPrefetcherStateListener);

        // Runs last, once the caches and listeners are in place.
        loadAccounts(lastActiveLogin);
    }

    private void setObjectCache(Dao<?, ?> dao) throws SQLException {
        dao.setObjectCache(mOriginalCache);
    }

    /**
     * Reads the accounts table in the background (the rows reach the cache through the DAO), then
     * makes the last active account current on the main thread.
     */
    private void loadAccounts(final String lastActiveLogin) {
        final RefreshAccounts refreshAccounts = new RefreshAccounts(mContext, Collections.<MailboxProfile>emptyList());
        new AsyncTaskCommand(refreshAccounts) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Read in the completion callback, after the command has run.
                mAllAccountsInAccountManager = refreshAccounts.getAllAccountsInAccountManager();
                MailboxProfile profile = lastActiveLogin != null ? getAccount(lastActiveLogin) : null;
                // A login that is not in the accounts cache leaves no current account, but
                // initialization still completes.
                if (profile != null) {
                    setAccount(profile);
                }
                onInitialized();
            }
        }.execute();
    }

    private void onInitialized() {
        mInitialized = true;
        LOG.debug("initialized, current account " + mMailboxContext.getProfile());
        // The field is cleared before the listener runs, so it runs at most once even if it sets a
        // new listener.
        Runnable listener = mInitializedListener;
        mInitializedListener = null;
        if (listener != null) {
            listener.run();
        }
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public void setInitializedListener(Runnable runnable) {
        mInitializedListener = runnable;
    }

    public Application getApplicationContext() {
        return mContext;
    }

    /**
     * A copy that shares the folder logins with the current context; changing its folder does not
     * change the current folder.
     */
    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext.getCopy();
    }

    /**
     * Returns the live context. Changing it changes the manager's state without notifying any
     * listener.
     */
    public MailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    /**
     * Leaving a folder trims the cached headers of long folders, in the cache screens read and in
     * the DAO cache.
     */
    @Override
    public void setFolderId(long folderId) {
        mMailboxContext.setFolder(folderId);
        mOriginalCache.remove(MailMessage.class, mCache.getMailHeadersCache().purge());
        // Listeners are notified only after both caches have been trimmed.
        notifyContextChanged();
    }

    @Override
    public MailboxProfile getAccount(String login) {
        return mCache.getAccountsCache().get(login);
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        return mCache.getAccountsCache().getAll();
    }

    /**
     * Makes the profile current in folder 0 and remembers it as the last active account; null
     * leaves no current account.
     */
    @Override
    public void setAccount(MailboxProfile profile) {
        mMailboxContext.setProfile(profile);
        if (profile != null) {
            // commit writes to disk synchronously on the calling thread. With a null profile,
            // neither the stored login nor the listeners are touched.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(PREF_CURRENT_LOGIN, profile.getLogin()).commit();
            profile.setActiveSessionGlobally(mContext);
            notifyContextChanged();
        }
    }

    @Override
    public void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException {
        // The check runs on a new context for the new profile, so when it throws, the current
        // account stays as it was.
        new MailboxAccessChecker(mContext, new BaseMailboxContext(profile)).checkAuthorizedAccess();
        setAccount(profile);
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        // The contains check makes adding the same listener twice a no-op. CopyOnWriteArrayList
        // lets a listener add or remove listeners while notifyContextChanged iterates over a
        // snapshot.
        if (!mContextChangedListeners.contains(listener)) {
            mContextChangedListeners.add(listener);
        }
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.remove(listener);
    }

    private void notifyContextChanged() {
        for (ContextChangedListener listener : mContextChangedListeners) {
            // getMailboxContext runs once per listener, so each listener gets its own copy and
            // cannot change the others' context or the manager's.
            listener.onContextChanged(getMailboxContext());
        }
    }

    public MailboxAccessChecker getAccessChecker() {
        // A new checker is built on every call, over the live context, so it always sees the
        // current profile.
        return new MailboxAccessChecker(mContext, mMailboxContext);
    }

    public void checkAuthAccessOrThrow() throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
    }

    MailCache getCache() {
        return mCache;
    }

    public DoubledObjectCache getOriginalCache() {
        return mOriginalCache;
    }

    /**
     * Drops the cached messages, after their tables have been emptied.
     */
    public void clearCache() {
        // Only MailMessage entries are dropped. Folders, accounts, sessions and filters stay
        // cached.
        mOriginalCache.clear(MailMessage.class);
    }

    public void submitRequest(AbstractCommand command, int priority) {
        submitRequest(command, priority, null);
    }

    /**
     * Queues the command on the arbitor; a command that is not a request is wrapped in one for the
     * current context, so the listener then receives the wrapper.
     *
     * @param priority 0 for a request the user waits on, 1 for others
     */
    public void submitRequest(AbstractCommand command, int priority, CompletionListener listener) {
        // A command that already is a request is sent as is. Any other command is wrapped with a
        // copy of the context taken now, so a later account switch does not change it.
        CommandRequestFactory request = command instanceof CommandRequestFactory ? (CommandRequestFactory) command
                : CommandRequestFactory.createRequest(mContext, getMailboxContext(), command);
        LOG.debug("submit " + command + " priority " + priority);
        RequestArbitor.getInstance().enqueueServerCommand(request, listener);
    }

    /**
     * Prefetch runs only while the arbitor is idle; a later user request cancels it.
     */
    public void submitPrefetchRequest(final CommandRequestFactory request, CompletionListener listener) {
        RequestArbitor.getInstance().executeNow(request, listener, new Runnable() {
            @Override
            public void run() {
                LOG.debug("prefetch " + request);
            }
        });
    }

    public void onEmailBodyLoaded(MailMessageContent content) {
        mPrefetcherStateListener.onEmailBodyLoaded(content);
    }

    public void onCheckNewMailsCompeted(long folderId) {
        // Passes a copy of the current context together with the folder that was checked.
        mPrefetcherStateListener.onCheckNew(getMailboxContext(), folderId);
    }

    public abstract void refreshMailHeaders(AccessCallBackHolder holder, long folderId, CompletionListener listener) throws AccessibilityException;

    public abstract void refreshMailHeaders(AccessCallBackHolder holder, long folderId, CompletionListener listener, RequestInitiator initiator) throws AccessibilityException;

    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    public boolean isVirtualFolderId(long folderId) {
        return MailBoxFolder.isVirtual(folderId);
    }

    public boolean isFolderWithCurrentIdExist(long folderId) {
        // A virtual folder id counts as existing even with no account. A real id needs a current
        // profile and an entry in the folders cache.
        return isVirtualFolderId(folderId) || (mMailboxContext.getProfile() != null && mCache.getFoldersCache().get(folderId) != null);
    }

    public boolean isCurrentGoogleAccount() {
        MailboxProfile profile = mMailboxContext.getProfile();
        // Tests only whether the authenticator type is OAUTH.
        return profile != null && profile.getType() == Authenticator.Type.OAUTH;
    }

    public boolean hasAllMailFolder() {
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile != null && mCache.getFoldersCache().hasAllMailFolder(profile.getLogin());
    }

    public boolean needArchiveAction() {
        return needArchiveAction(false);
    }

    /**
     * A Google account with an All Mail folder archives instead of deleting, except inside All
     * Mail itself.
     *
     * @param anyFolder true when the messages come from several folders (search)
     */
    public boolean needArchiveAction(boolean anyFolder) {
        // For an OAUTH account with an All Mail folder: while in All Mail, anyFolder false gives
        // false and anyFolder true gives true; in any other folder the result is true.
        return isCurrentGoogleAccount() && hasAllMailFolder() && (anyFolder || !MailBoxFolder.isAllMail(getCurrentFolderId()));
    }

    public int getAccountUnreadCount(String login) {
        String count = AccountManager.get(mContext).getUserData(new Account(login, "com.my.mail"), MailboxProfile.COL_NAME_UNREAD_COUNT);
        // Missing or empty user data reads as 0. A value that is not a number throws
        // NumberFormatException.
        return TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
    }

    public int getAccountsUnreadCount() {
        int count = 0;
        // Reads one AccountManager value per account; counts of 3 and 0 give a total of 3.
        for (MailboxProfile profile : getAccounts()) {
            count += getAccountUnreadCount(profile.getLogin());
        }
        return count;
    }

    /**
     * Stored in the account's user data, where the notifications read it.
     */
    public static void setUnreadCount(Context context, String login, int count) {
        // Stored as a decimal string, which getAccountUnreadCount parses back.
        AccountManager.get(context).setUserData(new Account(login, "com.my.mail"), MailboxProfile.COL_NAME_UNREAD_COUNT, String.valueOf(count));
    }

    /**
     * Unread messages of an account: Spam, Trash and All Mail (which repeats the others) are not
     * counted.
     */
    public static int getTotalUnreadCount(List<MailBoxFolder> folders) {
        int count = 0;
        for (MailBoxFolder folder : folders) {
            // Inbox with 4 unread, Spam with 2 and Trash with 1 gives 4.
            if (!MailBoxFolder.isSpam(folder) && !MailBoxFolder.isTrash(folder) && !MailBoxFolder.isAllMail(folder)) {
                count += folder.getUnreadMessagesCount();
            }
        }
        return count;
    }
}
