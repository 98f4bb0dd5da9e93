/*
 * Before each test, signs into a test account, saves its profile, switches the data manager to it
 * and stores a folder with access type 1. Actions run through SimpleAccessor with a
 * RecordingDelegate, which only records the login or folder passed to a denial callback. Tests
 * read those fields to see which denial happened. One test marks the account unauthorised through
 * account-manager user data; the other adds a folder login and repeats the same read.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.SaveProfileCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.start.AppTestRunner;

/**
 * Access checks as screens meet them: an action run through SimpleAccessor reaches the error
 * delegate with the account or the locked folder, and a folder login opens the folder.
 */
@RunWith(AppTestRunner.class)
public class MailboxAccessCheckerTest {

    private static final String LOGIN = "reader@localhost";
    /**
     * Id of the folder stored with access type 1 in signIn.
     */
    private static final long LOCKED_FOLDER = 7L;

    private CommonDataManager dataManager;
    private AccountManager accountManager;
    /**
     * A fresh instance per test, since JUnit builds a new test object for each test method.
     */
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(new Account(LOGIN, "com.my.mail"), "secret", null);
        dataManager = app.getDataManager();
        // The application's data manager starts on its own; waiting keeps setup from racing its
        // initialisation.
        CommonDataManagerTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataManager.isInitialized();
            }
        });
        // Saved as after a sign-in; the DAO write reaches the data manager's cache.
        new SaveProfileCommand(new MailboxProfile(LOGIN, "secret"), MailContentProvider.getAccountDao(app)).execute();
        // Looked up after the save above, so the data manager returns the saved account.
        dataManager.setAccount(dataManager.getAccount(LOGIN));
        MailBoxFolder locked = new MailBoxFolder("Private", LOCKED_FOLDER);
        locked.setAccountName(LOGIN);
        locked.setAccessType(1);
        // Written through the folder DAO, with the account name set so the folder belongs to
        // LOGIN.
        MailContentProvider.getFoldersDao(app).create(locked);
    }

    @Test
    public void unauthorizedAccountGoesToSignIn() throws Exception {
        // Marks the account unauthorised via account-manager user data; nothing else changes
        // between setup and the access below.
        accountManager.setUserData(new Account(LOGIN, "com.my.mail"), "key_unauthorized", "value_unauthorized");

        new SimpleAccessor(delegate, dataManager).access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // Must throw before fail is reached; SimpleAccessor then hands the login to the
                // delegate.
                dataManager.getRealFolders(holder);
                fail("folders listed for an unauthorized account");
            }
        });
        assertEquals(LOGIN, delegate.deniedLogin);

        // A second account, also marked unauthorised, checks that setAccountOrThrow refuses the
        // switch.
        MailboxProfile other = new MailboxProfile("other@localhost", null);
        accountManager.addAccountExplicitly(new Account("other@localhost", "com.my.mail"), null, null);
        accountManager.setUserData(new Account("other@localhost", "com.my.mail"), "key_unauthorized", "value_unauthorized");
        try {
            dataManager.setAccountOrThrow(other);
            fail("switched to an unauthorized account");
        } catch (AuthAccess.AuthAccessException expected) {
        }
        // The refused switch must leave the current profile on LOGIN.
        assertEquals(LOGIN, dataManager.getMailboxContext().getProfile().getLogin());
    }

    @Test
    public void lockedFolderNeedsFolderLogin() {
        AccessibilityAction readLocked = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // Without a folder login this read must throw, so the delegate receives the locked
                // folder.
                assertNotNull(dataManager.getMailHeaders(holder, LOCKED_FOLDER));
            }
        };

        new SimpleAccessor(delegate, dataManager).access(readLocked);
        assertNotNull(delegate.deniedFolder);
        assertEquals(LOCKED_FOLDER, (long) delegate.deniedFolder.getId());

        // Cleared so the second pass can show that no denial happened.
        delegate.deniedFolder = null;
        // The folder login is kept in the mailbox context, so the repeated action below is checked
        // against it.
        dataManager.getMailboxContext().addFolderLogin(LOCKED_FOLDER, "folder password");
        new SimpleAccessor(delegate, dataManager).access(readLocked);
        // Both fields null means neither denial callback ran on the second pass.
        assertNull(delegate.deniedFolder);
        assertNull(delegate.deniedLogin);
    }

    /**
     * Keeps the last denied login or folder and never uses the callback, so nothing is retried.
     */
    private static class RecordingDelegate implements AccessibilityErrorDelegate {
        String deniedLogin;
        MailBoxFolder deniedFolder;

        @Override
        public void onAuthAccessDenied(String login, AccessCallBack callBack) {
            deniedLogin = login;
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
            deniedFolder = folder;
        }
    }
}
