/*
 * Erases everything held for one account, given its MailboxProfile. Database rows go first:
 * content ids are loaded, then attachments, contents, messages, folders and the profile row are
 * deleted in that order. The account is then removed from the system AccountManager, its contacts
 * are deleted, push settings are unregistered and its attachment folder is cleared. Failures are
 * printed and swallowed, so later steps still run and the result is always null.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.SettingsUtil;

public class RemoveAccountCommand extends AbstractCommand {
    protected Context context;
    private static final Log LOG = Log.forClass(RemoveAccountCommand.class);
    private AsyncDbHandler dbHandler;

    public RemoveAccountCommand(Context context, MailboxProfile p) {
        super(p);
        this.context = context;
        dbHandler = new AsyncDbHandler();
    }

    @Override
    protected Object onExecute() {
        return removeAccountData();
    }

    /**
     * Runs each removal step in turn and returns null whatever happened.
     */
    protected CommandResult removeAccountData() {
        deleteLocalData();
        removeFromAccountManager();
        deleteContacts();
        SettingsUtil.unregisterAccount(this.context, (MailboxProfile) getParams());
        AttachmentHelper.clearAttachmentsFolder(context, ((MailboxProfile) getParams()).getLogin());
        return null;
    }



    /**
     * Builds the Account from the login and the fixed type string and marks it with user data
     * before removal. It then blocks on getResult, so it must run off the main thread.
     * Cancellation, IO and authenticator failures are printed and ignored.
     */
    private void removeFromAccountManager() {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(((MailboxProfile) getParams()).getLogin(), "com.my.mail");
        am.setUserData(account, "mark_to_remove", "remove_it");
        AccountManagerFuture<Boolean> result = am.removeAccount(account, null, null);
        try {
            result.getResult();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes provider contacts whose account column equals the login.
     */
    private void deleteContacts() {
        context.getContentResolver().delete(Contact.CONTENT_URI, "account= ?",
                new String[]{((MailboxProfile) getParams()).getLogin()});
    }




    /**
     * Content ids are loaded first because attachments are keyed by them, and attachments go
     * before their contents. An SQLException or interrupt skips all remaining database deletes,
     * but the caller's other steps still run.
     */
    private void deleteLocalData() {
        try {
            List<String> messageIds = loadMessageIds(dbHandler);
            deleteAttachments(dbHandler, messageIds);
            deleteMessageContents(dbHandler, messageIds);
            deleteMessages(dbHandler);
            deleteFolders(dbHandler);
            deleteAccountRecord(dbHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a raw query selecting only the id column of this account's content rows and returns the
     * ids as strings. An SQLException inside yields the ids read so far, possibly none.
     */
    private List<String> loadMessageIds(AsyncDbHandler dbHandler) throws SQLException, InterruptedException {
        Dao<MailMessageContent, Integer> contentsDao = MailContentProvider.getMailsContentDao(context);
        AsyncDbHandler.CommonResponse r = dbHandler.customRequestBlocking(contentsDao, new AsyncDbHandler.CustomRequest<MailMessageContent, Integer>() {
            @Override
            public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) {
                List<String> result = new ArrayList<String>();
                try {
                    QueryBuilder<MailMessageContent, Integer> queryBuilder = dao.queryBuilder();
                    // The account's content row ids, used as content ids and as attachment keys below.
                    queryBuilder.selectColumns("id").where().eq("account", ((MailboxProfile) getParams()).getLogin());
                    GenericRawResults<String[]>results = dao.queryRaw(queryBuilder.prepareStatementString());
                    for(String[] resultMessage : results.getResults()) {
                        result.add(resultMessage[0]);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>((Object) result);
            }
        });
        // The response object is the string list built in the request above.
        return (List<String>)r.getObj();
    }



    private void deleteMessageContents(AsyncDbHandler dbHandler, List<String> messageContentIds) throws SQLException, InterruptedException {
        Dao<MailMessageContent, Integer> mailsContentDao = MailContentProvider.getMailsContentDao(context);
        DeleteBuilder<MailMessageContent, Integer> mailContentDeleteBuilder = mailsContentDao.deleteBuilder();
        mailContentDeleteBuilder.where().in("id", messageContentIds);
        dbHandler.deleteBlocking(mailsContentDao, mailContentDeleteBuilder);
    }

    /**
     * Deletes attachment rows whose mMessageContent_id is one of the account's content ids.
     */
    private void deleteAttachments(AsyncDbHandler dbHandler, List<String> messageContentIds) throws SQLException, InterruptedException {
        Dao attachDao = MailContentProvider.getAttachDao(context);
        DeleteBuilder attachDeleteBuilder = attachDao.deleteBuilder();
        attachDeleteBuilder.where().in("mMessageContent_id", messageContentIds);
        dbHandler.deleteBlocking(attachDao, attachDeleteBuilder);
    }

    /**
     * Selects this account's message ids, then deletes them by id. The response is always 1, even
     * after an SQLException.
     */
    private void deleteMessages(AsyncDbHandler dbHandler) throws InterruptedException {
        Dao<MailMessage, Integer> mailsDao = MailContentProvider.getMailsDao(context);
        dbHandler.customRequestBlocking(mailsDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
            @Override
            public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
                try {
                    QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
                    queryBuilder.selectColumns("id").where().eq("account", ((MailboxProfile) getParams()).getLogin());
                    GenericRawResults<String[]>results = dao.queryRaw(queryBuilder.prepareStatementString());
                    dao.deleteIds(toIntegerIds(results.getResults()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(1);
            }
        });

    }

    /**
     * Takes the first column of each row, e.g. ["42"] gives 42; a non-numeric value throws
     * NumberFormatException.
     */
    private List<Integer> toIntegerIds(List<String[]> strings) {
        List<Integer> messageIds = new ArrayList<Integer>();
        for(String[] message : strings)
            messageIds.add(Integer.valueOf(message[0]));
        return messageIds;
    }

    /**
     * Deletes the account's folders the same way as the messages: ids first, then deleteIds.
     */
    private void deleteFolders(AsyncDbHandler dbHandler) throws SQLException, InterruptedException {
        Dao<MailBoxFolder, Integer> foldersDao = MailContentProvider.getFoldersDao(context);
        dbHandler.customRequestBlocking(foldersDao, new AsyncDbHandler.CustomRequest<MailBoxFolder, Integer>() {
            @Override
            public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
                try {
                    QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
                    queryBuilder.selectColumns("id").where().eq("account", ((MailboxProfile) getParams()).getLogin());
                    GenericRawResults<String[]>results = dao.queryRaw(queryBuilder.prepareStatementString());
                    dao.deleteIds(toIntegerIds(results.getResults()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(1);
            }
        });
    }

    /**
     * Deletes the profile row matching the params object; an SQLException is printed and the
     * response is still 1.
     */
    private void deleteAccountRecord(AsyncDbHandler dbHandler) throws SQLException, InterruptedException {
        Dao<MailboxProfile, String> accountDao = MailContentProvider.getAccountDao(context);
        dbHandler.customRequestBlocking(accountDao, new AsyncDbHandler.CustomRequest<MailboxProfile, String>() {
            @Override
            public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
                try {
                    dao.delete((MailboxProfile) getParams());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(1);
            }
        });
    }
}
