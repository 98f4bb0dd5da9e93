/*
 * Declares the contract of the mailbox data layer: folders, message headers and bodies, sending,
 * attachments, avatars, filters, search, marking and moving mail, spam, profile and phone changes,
 * accounts, sessions and sync. Most operations take an AccessCallBackHolder and a
 * RequestArbitor.CompletionListener, whose onCommandComplete receives the finished
 * AbstractCommand. Many of them declare AccessibilityException. Nested types carry folder auth
 * failures and notify about context changes, logout of the last account and an emptied cache.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public interface DataManager
{
    /**
     * Pairs with getSearchResultFromCache, which looks results up by the same MailboxSearch key.
     */
    void cacheSearchResult(MailboxSearch mailboxSearch, List<MailMessage> mailMessages, String query);

    List<MailMessage> getSearchResultFromCache(MailboxSearch mailboxSearch);

    interface ContextChangedListener
    {
        void onContextChanged(MailboxContext context);
    }

    /**
     * Checked exception that carries only the id of the folder that needs authorization; no
     * message is passed to Exception.
     */
    class FolderAuthException extends Exception{

        private static final long serialVersionUID = -8668578176118596940L;

        private final long folderId;

        public FolderAuthException(long folderId)
        {
            this.folderId = folderId;
        }

        public long getFolderId()
        {
            return folderId;
        }

    }

    interface LogoutLastAccountListener
    {

        void onLogout(MailboxProfile mailboxProfile);

    }

    /**
     * Pairs with setFolderId, which sets the current folder id.
     */
    long getCurrentFolderId();

    MailBoxFolder getFolder(AccessCallBackHolder callBackholder, long folderId);

    /**
     * Returns a Cancelable, as do loadAttach, startSendingAvatarImage, addAvatar and
     * startSendingMailMessage.
     */
    Cancelable replyMailMessage(AccessCallBackHolder holder, String login, String messageId, String text, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    Cancelable loadAttach(AccessCallBackHolder holder, AttachInformation aii, String messageId,String pattern, String localPath, ProgressListener<AttachRequestCommand.Progress> progressListener, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    MailMessage getMailHeader(AccessCallBackHolder accessCallBackHolder, long folderId, int position, CacheEmptyObserver observer, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    /**
     * Same as the overload above, but also takes a RequestInitiator.
     */
    MailMessage getMailHeader(AccessCallBackHolder accessCallBackHolder, long folderId, int position, CacheEmptyObserver observer, RequestArbitor.CompletionListener listener, RequestInitiator pageInitiator) throws AccessibilityException;

    void getMailMessage(AccessCallBackHolder holder, String mailHeaderId, boolean asHtml, RequestArbitor.CompletionListener listener, RequestInitiator pageInitiator) throws AccessibilityException;

    Cancelable startSendingAvatarImage(String login, AccessCallBackHolder errorDelegate, String imagePath,  ProgressListener<ChangeAvatarCommand.Progress> progressListener, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    /**
     * Unlike startSendingAvatarImage, it takes a MailboxContext instead of a login and holder and
     * declares no AccessibilityException.
     */
    Cancelable addAvatar(MailboxContext context, String imagePath,  ProgressListener<ChangeAvatarCommand.Progress> progressListener, RequestArbitor.CompletionListener completionListener);

    Cancelable startSendingMailMessage(String login, AccessCallBackHolder errorDelegate, SendMailParameters.SendMailBuilder sendMailParameters, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    List<MailMessage> getMailHeaders(AccessCallBackHolder accessCallBackHolder, long folderKey) throws AccessibilityException;

    void updateFilter(String ID, AccessCallBackHolder holder, FilterParameters filterParameters, String login,
            RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void createFilter(String login, AccessCallBackHolder holder, FilterParameters filterParameters,
            RequestArbitor.CompletionListener listener) throws AccessibilityException;

    /**
     * The login comes last as varargs, so it can be left out.
     */
    void deleteFilter(AccessCallBackHolder holder, RequestArbitor.CompletionListener listener, String ID, String... login) throws AccessibilityException;

    void refreshFilters(AccessCallBackHolder holder, String login, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void getSearchSuggestion(AccessCallBackHolder accessCallBackHolder, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void searchMailMessages(AccessCallBackHolder accessCallBackHolder, MailboxSearch mailboxSearch, int limit, int offset, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    /**
     * Passed to getMailHeader as its CacheEmptyObserver parameter.
     */
    interface CacheEmptyObserver
    {
        void onCacheBecameEmpty();
    }

    void markMail(AccessCallBackHolder holder, RequestArbitor.CompletionListener listener, MarkMessageCommand.MARK_OPERATION mo, String... mesId) throws AccessibilityException;

    /**
     * Same as the overload above, with an explicit login; moveMail and markAsSpam come in the same
     * two forms, while markNoSpam has only the form without a login.
     */
    void markMail(AccessCallBackHolder holder, RequestArbitor.CompletionListener listener, String login, MarkMessageCommand.MARK_OPERATION mo, String... mesId) throws AccessibilityException;

    void moveMail(AccessCallBackHolder holder, long folderId, RequestArbitor.CompletionListener listener, String... mesId) throws AccessibilityException;

    void moveMail(AccessCallBackHolder holder, String login, long folderId, RequestArbitor.CompletionListener listener, String... mesId) throws AccessibilityException;

    MailboxContext getMailboxContext();

    MailboxProfile getAccount(String login);

    List<MailboxProfile> getAccounts();

    List<Filter> getFilters(String login);

    void terminateSession(String login, RequestArbitor.CompletionListener listener);

    /**
     * setInitializedListener takes a Runnable to pair with this check.
     */
    boolean isInitialized();

    void setInitializedListener(Runnable runnable);

    /**
     * Listeners are added and removed in pairs with addContextChangedListener, keyed by the
     * listener instance.
     */
    void removeContextChangedListener(ContextChangedListener contextChangedListener);

    void addContextChangedListener(ContextChangedListener listener);

    void refreshUserData(MailboxContext context, RequestArbitor.CompletionListener listener);

    void refreshUserDataWithoutAuth();

    void deleteProfile(MailboxProfile profile, LogoutLastAccountListener logoutListener);

    void markAsSpam(AccessCallBackHolder holder, RequestArbitor.CompletionListener listener, String login, String... ids) throws AccessibilityException;

    void markAsSpam(AccessCallBackHolder holder, RequestArbitor.CompletionListener listener, String... ids) throws AccessibilityException;

    void markNoSpam(AccessCallBackHolder holder, RequestArbitor.CompletionListener listener, String... ids) throws AccessibilityException;

    void loginInFolder(AccessCallBackHolder holder, MailboxContext profile, FolderLogin folderLogin, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void setFolderId(long folderId);

    List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException;

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException;

    void deleteFolder(AccessCallBackHolder holder, MailBoxFolder folder, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void createFolder(AccessCallBackHolder holder, MailBoxFolder folder, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void updateFolder(AccessCallBackHolder holder, MailBoxFolder folder, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void callForChangePhone(AccessCallBackHolder holder, String rescue, String cid, String phone, RequestArbitor.CompletionListener listener)
            throws AccessibilityException;

    void changePhone(AccessCallBackHolder holder, String rescueNumber, String number, String cid, RequestArbitor.CompletionListener listener)
            throws AccessibilityException;

    void checkPhone(AccessCallBackHolder holder, String number, RequestArbitor.CompletionListener listener)
            throws AccessibilityException;

    /**
     * checkPhone, callForCheckPhone and checkPhoneConfirm share the number argument, and the last
     * two also take a cid.
     */
    void checkPhoneConfirm(AccessCallBackHolder holder, String cid, String code, String number, RequestArbitor.CompletionListener listener)
            throws AccessibilityException;

    void changeName(String userNmae, AccessCallBackHolder holder, String firstName, String lastName, RequestArbitor.CompletionListener listener)
            throws AccessibilityException;

    void checkFilterExisting(FilterParameters params, RequestArbitor.CompletionListener listener);

    void cleanFolder(AccessCallBackHolder holder, long folderId, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void changePhoneConfirm(AccessCallBackHolder holder, String verificationId, String rescueNumber, String resultCode, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void requestSync(Account account, String authority, Bundle extras);

    void callForCheckPhone(AccessCallBackHolder holder, String cid, String number, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void requestLogout(LogoutLastAccountListener listener);

    void callForDeleteAccount(AccessCallBackHolder holder, String login, String cid, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void deleteAccount(AccessCallBackHolder holder, String login, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    void deleteAccountConfirm(AccessCallBackHolder holder, String cid, String code, String login, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    AbstractCommand shareApp(AccessCallBackHolder holder, AbstractCommand command, RequestArbitor.CompletionListener listener) throws AccessibilityException;

    /**
     * Unlike setAccount, it declares AuthAccess.AuthAccessException.
     */
    void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException;

    void setAccount(MailboxProfile profile);
}
