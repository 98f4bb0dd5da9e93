/*
 * Registers an Android account and writes rows into the accounts and folder tables directly
 * through SQLite. It then starts DefaultDataManagerImpl and waits for it to initialise. The test
 * reads the account list and the current profile, registers a folder observer, and calls
 * getAllFolders twice. The first call returns only virtual folders; once the observer fires, the
 * second returns stored and virtual folders together. waitFor drives the main looper so that
 * posted work completes.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * A screen's first data-manager calls at start: the accounts, the current account, and the folders
 * of the current account, read from the stored mail database.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDataManagerTest {

    private static final String LOGIN = "reader@localhost";

    @Test
    public void startListsStoredAccountsAndFoldersOfLastAccount() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // The login is registered with the account manager as well as inserted into the accounts
        // table below.
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "com.my.mail"), "secret", null);
        // Raw inserts bypass the DAOs, so the column names here must match the table schema.
        SQLiteDatabase db = MailContentProvider.getDataBaseHelper(app, MailContentProvider.AUTHORITY).getWritableDatabase();
        ContentValues account = new ContentValues();
        account.put("_id", LOGIN);
        account.put("type", "DEFAULT");
        account.put("order_number", 0);
        // insertOrThrow makes a schema mismatch fail at once instead of quietly skipping the row.
        db.insertOrThrow("accounts", null, account);
        // Inbox gets 3 unread; the last assertion reads this count back through getFolder.
        insertFolder(db, 0L, "Inbox", 3);
        insertFolder(db, 500000L, "Sent", 0);

        // As MailApplication does at start with the last active login.
        final CommonDataManager dataManager = new DefaultDataManagerImpl(app, LOGIN);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataManager.isInitialized();
            }
        });

        assertEquals(1, dataManager.getAccounts().size());
        assertEquals(LOGIN, dataManager.getAccounts().get(0).getLogin());
        MailboxProfile current = dataManager.getMailboxContext().getProfile();
        assertNotNull(current);
        assertEquals(LOGIN, current.getLogin());

        final int[] changes = new int[1];
        // Counts change notifications for the folder content type; the second wait relies on this
        // to know the load has finished.
        dataManager.registerObserver(new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder") {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Any access denial during these reads fails the test through FailingDelegate.
        AccessCallBackHolder holder = new AccessCallBackHolder(new FailingDelegate(), null);
        // Nothing cached yet: only the two virtual folders, and the load starts.
        assertEquals(2, dataManager.getAllFolders(holder).size());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changes[0] > 0;
            }
        });

        List<Long> ids = new ArrayList<Long>();
        for (MailBoxFolder folder : dataManager.getAllFolders(holder)) {
            ids.add(folder.getId());
        }
        // 4 = the two stored folders plus the two virtual ones.
        assertEquals(4, ids.size());
        assertTrue(ids.containsAll(java.util.Arrays.asList(0L, 500000L, -2L, -3L)));
        assertEquals(3, dataManager.getFolder(holder, 0L).getUnreadMessagesCount());
    }

    /**
     * Unread and total counts are set equal, so each folder is stored as holding only unread
     * letters.
     */
    private static void insertFolder(SQLiteDatabase db, long id, String name, int unread) {
        ContentValues folder = new ContentValues();
        folder.put("_id", id);
        folder.put("account", LOGIN);
        folder.put("name", name);
        folder.put("unread_count", unread);
        folder.put("msg_count", unread);
        folder.put("access_type", 0);
        db.insertOrThrow("folder", null, folder);
    }

    /**
     * Polls the condition every 10 ms for up to 60000 ms (one minute), throwing AssertionError
     * when time runs out; a condition already true returns at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs pending main-looper tasks each round; under Robolectric, work posted to the
            // main thread would otherwise not run and the condition could stay false.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Throws from either callback, so a test using it fails as soon as the data manager reports
     * missing access.
     */
    private static class FailingDelegate implements AccessibilityErrorDelegate {
        @Override
        public void onAuthAccessDenied(String login, AccessCallBack callBack) {
            throw new AssertionError("auth denied for " + login);
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
            throw new AssertionError("folder denied " + folder);
        }
    }
}
