package ru.pelraro.stub.mailserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.MailboxSyncFromServerTest;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.MessagesStatusCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * A password folder (alice's "Secret", 1001) stays closed to the app's message list until the app's FolderLoginCommand
 * sends its password; a wrong password leaves it closed.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPasswordTest {

    private Application app;
    private BaseMailboxContext context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        context = MailboxSyncFromServerTest.signIn(app);
    }

    @Test
    public void folderOpensOnlyWithItsPassword() {
        CommandResult<?> closed = list().getResult();
        assertTrue(String.valueOf(closed), closed instanceof CommandResult.FolderAccessDenied);

        FolderLoginCommand wrong = new FolderLoginCommand(app, new FolderLoginCommand.Params(context, new FolderLogin(1001L, "guess")));
        wrong.execute();
        assertFalse(ServerCommandBase.statusOK(wrong.getResult()));
        assertTrue(list().getResult() instanceof CommandResult.FolderAccessDenied);

        FolderLoginCommand right = new FolderLoginCommand(app, new FolderLoginCommand.Params(context, new FolderLogin(1001L, "open-sesame")));
        right.execute();
        assertTrue(String.valueOf(right.getResult()), ServerCommandBase.statusOK(right.getResult()));
        MessagesStatusCommand open = list();
        assertTrue(String.valueOf(open.getResult()), ServerCommandBase.statusOK(open.getResult()));
        List<String> subjects = new ArrayList<String>();
        for (MailMessage message : open.getOkData().getMessages()) {
            subjects.add(message.getSubject());
        }
        assertEquals("[Your statement]", subjects.toString());
    }

    private MessagesStatusCommand list() {
        MessagesStatusCommand command = new MessagesStatusCommand(app, new MessagesStatusCommand.Params(context, 60, 0, 1001L, 60), RequestInitiator.STANDARD);
        command.execute();
        return command;
    }
}
