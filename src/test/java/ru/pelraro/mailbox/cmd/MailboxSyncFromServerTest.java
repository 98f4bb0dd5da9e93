/*
 * Runs the app's server command flows for one account against the local mail server and checks the
 * mail database. signIn resets the server, logs in over HTTP to get the Mpop session cookie and an
 * mpop token, stores both in AccountManager, and returns a mailbox context set to folder 0.
 * runOnArbitor queues a flow on the process-wide RequestArbitor and runs the main looper until the
 * flow's completion listener fires. The tests sync folders, load the first inbox page of headers,
 * fetch one letter body, upload a local read mark, and check the results for a locked folder and
 * for a refused session.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.MessagesStatusCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;

/**
 * A signed-in account's folder list and first inbox page, fetched the way the data manager does
 * it (a command flow queued on RequestArbitor), come from the replacement mail server and land in
 * the mail database.
 */
@RunWith(AppTestRunner.class)
public class MailboxSyncFromServerTest {

    public static final String LOGIN = "alice@pelraro.test";

    private Application app;
    private BaseMailboxContext context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from a reset server and a fresh sign-in.
        context = signIn(app);
    }

    /**
     * What sign-in leaves on the device: the account with its session cookie and mpop token; the
     * inbox is open, as on the main screen after sign-in.
     */
    public static BaseMailboxContext signIn(Application app) throws Exception {
        // The reset restores the server's accounts and letters to their starting state.
        MailServer.start().reset();
        // Password login with mob_json=1; only the Set-Cookie header of the response is used.
        HttpURLConnection auth = open("/cgi-bin/auth?Login=alice%40pelraro.test&Password=alice-pass&mob_json=1", null);
        String setCookie = auth.getHeaderField("Set-Cookie");
        // The cookie value lies between "Mpop=" and the first ';': for example, "Mpop=abc; path=/"
        // gives "abc". The header must start with Mpop= and contain a ';', or substring throws.
        String cookie = setCookie.substring("Mpop=".length(), setCookie.indexOf(';'));
        // The token endpoint is called with the session cookie, and body.token is read from its
        // JSON.
        String token = new JSONObject(body(open("/api/v1/tokens?email=alice%40pelraro.test", "Mpop=" + cookie)))
                .getJSONObject("body").getString("token");
        Account account = new Account(LOGIN, "com.my.mail");
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "alice-pass", null);
        // The refused-session test shows that the commands read the session token stored here.
        accountManager.setAuthToken(account, "ru.pelraro", cookie);
        accountManager.setAuthToken(account, "ru.pelraro.mpop.token", token);
        BaseMailboxContext context = new BaseMailboxContext(new MailboxProfile(LOGIN, "alice-pass"));
        // Folder 0 is the one whose letters the header checks compare with the server inbox
        // through the mFolder column.
        context.setFolder(0L);
        return context;
    }

    @Test
    public void folderListAndFirstInboxPageLandInDatabase() throws Exception {
        // Each test syncs folders before it loads headers.
        CommandRequestFactory folders = runOnArbitor(new SyncFoldersCommand(app, context));
        // The result's string form serves as the failure message.
        assertTrue(String.valueOf(folders.getResult()), ServerCommandBase.statusOK(folders.getResult()));
        List<String> names = new ArrayList<String>();
        // Folder names are read back from the database for this account only.
        for (MailBoxFolder folder : MailContentProvider.getFoldersDao(app).queryForEq("account", LOGIN)) {
            names.add(folder.getName());
        }
        // Inbox, Secret and Work must all be stored; otherwise the name list is printed.
        assertTrue(names.toString(), names.contains("Inbox") && names.contains("Secret") && names.contains("Work"));

        CommandRequestFactory headers = runOnArbitor(
                new MailHeadersLoader(app, context, null, 0, 60, RequestInitiator.STANDARD));
        assertTrue(String.valueOf(headers.getResult()), ServerCommandBase.statusOK(headers.getResult()));
        List<String> subjects = new ArrayList<String>();
        int unread = 0;
        // Only this account's letters in folder 0 are counted.
        for (MailMessage message : MailContentProvider.getMailsDao(app).queryBuilder()
                .where().eq("account", LOGIN).and().eq("mFolder", 0L).query()) {
            subjects.add(message.getSubject());
            unread += message.isNew() ? 1 : 0;
        }
        List<String> expected = new ArrayList<String>();
        int expectedUnread = 0;
        // The expected lists come from the server's inbox, so they follow whatever the seed data
        // holds.
        for (MailStore.Message message : MailServer.get().store().account(LOGIN).messages(MailStore.INBOX)) {
            expected.add(message.subject);
            expectedUnread += message.unread ? 1 : 0;
        }
        // Both lists are sorted, since database order and server order need not agree.
        Collections.sort(subjects);
        Collections.sort(expected);
        // At least two letters, so an empty or single-letter inbox cannot make the comparison pass
        // trivially.
        assertTrue(expected.size() > 1);
        assertEquals(expected, subjects);
        assertEquals(expectedUnread, unread);
    }

    @Test
    public void openedLetterBodyIsStored() throws Exception {
        runOnArbitor(new SyncFoldersCommand(app, context));
        runOnArbitor(new MailHeadersLoader(app, context, null, 0, 60, RequestInitiator.STANDARD));
        MailStore.Message letter = null;
        // Takes the last unread letter in the server inbox; with none, letter stays null and the
        // next call throws.
        for (MailStore.Message message : MailServer.get().store().account(LOGIN).messages(MailStore.INBOX)) {
            if (message.unread) {
                letter = message;
            }
        }

        // As DataManager.getMailMessage when a letter is opened.
        GetMailMessageCmd open = runOnArbitor(new GetMailMessageCmd(app, context, letter.id, true, RequestInitiator.STANDARD));

        assertTrue(String.valueOf(open.getResult()), ServerCommandBase.statusOK(open.getResult()));
        assertEquals(letter.subject, open.getContent().getSubject());
        // Checks for the first line of the trimmed server text: for example, "\nHi\nBye" gives
        // "Hi".
        assertTrue(open.getContent().getBodyPlain(), open.getContent().getBodyPlain().contains(letter.text.trim().split("\\n")[0]));
        // Exactly one content row must exist for the letter, keyed by _id equal to the server id.
        assertEquals(1, MailContentProvider.getMailsContentDao(app).queryBuilder().where()
                .eq("account", LOGIN).and().eq("_id", letter.id).countOf());
        // Reading the body leaves the letter unread; the reader marks it read on the device and the sync uploads it.
        assertTrue(MailServer.get().store().account(LOGIN).message(letter.id).unread);
    }

    @Test
    public void localReadMarkReachesServerOnSync() throws Exception {
        runOnArbitor(new SyncFoldersCommand(app, context));
        runOnArbitor(new MailHeadersLoader(app, context, null, 0, 60, RequestInitiator.STANDARD));
        MailStore.Message letter = null;
        // As above, the last unread inbox letter is chosen.
        for (MailStore.Message message : MailServer.get().store().account(LOGIN).messages(MailStore.INBOX)) {
            if (message.unread) {
                letter = message;
            }
        }

        // As DataManager.markMail: marked here first, then the offline sync uploads the change.
        runOnArbitor(new MarkMessagesCommand(app, context, MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, new String[]{letter.id}));
        // The server copy stays unread after the local mark, until a sync runs.
        assertTrue(letter.unread);
        // createRequest wraps the sync command in a flow the arbitor can run, over the same 0 to
        // 60 window as the headers.
        CommandRequestFactory sync = runOnArbitor(CommandRequestFactory.createRequest(app, context,
                new SyncMessagesCommand(app, new SyncMessagesCommand.Params(context, 0, 60))));

        assertTrue(String.valueOf(sync.getResult()), ServerCommandBase.statusOK(sync.getResult()));
        assertFalse(MailServer.get().store().account(LOGIN).message(letter.id).unread);
        MailMessage stored = MailContentProvider.getMailsDao(app).queryBuilder().where()
                .eq("account", LOGIN).and().eq("_id", letter.id).queryForFirst();
        // After the sync the local row is read and has no pending local-change bits.
        assertFalse(stored.isNew());
        assertEquals(0, stored.getLocalChangesBitmask());
    }

    @Test
    public void lockedFolderAndRefusedSessionGiveTheirResults() throws Exception {
        // A status request for folder 1001 must come back refused, and the result must carry that
        // folder id.
        CommandRequestFactory locked = runOnArbitor(CommandRequestFactory.createRequest(app, context,
                new MessagesStatusCommand(app, new MessagesStatusCommand.Params(context, 60, 0, 1001L, 60),
                        RequestInitiator.STANDARD)));
        assertTrue(String.valueOf(locked.getResult()), locked.getResult() instanceof CommandResult.FolderAccessDenied);
        assertEquals(Long.valueOf(1001L), ((CommandResult.FolderAccessDenied) locked.getResult()).getValue());

        // A session the server no longer knows: it is refused and no new one can be had.
        AccountManager.get(app).setAuthToken(new Account(LOGIN, "com.my.mail"), "ru.pelraro", "0123456789abcdef");
        CommandRequestFactory refused = runOnArbitor(new SyncFoldersCommand(app, context));
        assertTrue(String.valueOf(refused.getResult()), refused.getResult() instanceof CommandResult.NotAuthorizedResult);
        // The refused sync writes no folder rows.
        assertEquals(0, MailContentProvider.getFoldersDao(app).queryForEq("account", LOGIN).size());
    }

    /**
     * Queues the flow as CommonDataManager.submitRequest does and waits for its completion call.
     */
    public static <T extends CommandRequestFactory> T runOnArbitor(T flow) throws Exception {
        // AtomicReference carries the completed command from the listener to this waiting thread.
        final AtomicReference<AbstractCommand> done = new AtomicReference<AbstractCommand>();
        // The arbitor is process-wide: start from an idle, unpaused one whatever ran before.
        RequestArbitor.getInstance().setPaused(false);
        RequestArbitor.getInstance().clearQueues();
        // A listener with empty callbacks replaces any listener left behind by earlier tests.
        RequestArbitor.getInstance().setListener(new RequestArbitor.ArbitorListener() {
            @Override
            public void onReadyRestart() {
            }

            @Override
            public void onCommandCancelled(AbstractCommand command) {
            }
        });
        RequestArbitor.getInstance().enqueueServerCommand(flow, new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(AbstractCommand command) {
                done.set(command);
            }
        });
        // A 60-second wall-clock deadline, after which the loop throws AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (done.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("flow did not finish");
            }
            // idle() runs main-looper tasks that are already due, without advancing the clock; the
            // sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns the same flow object so that callers can read its result.
        return flow;
    }

    private static HttpURLConnection open(String path, String cookie) throws Exception {
        // Points at the local server's port; nothing is sent until a header or stream is read.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + MailServer.start().getPort() + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // The \A delimiter makes next() return the whole stream, an empty body gives "", and
        // try-with-resources closes both.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
