/*
 * Sends a letter end to end against the stub mail server. The sign-in helper of
 * MailboxSyncFromServerTest gives a mailbox context, SendMailParameters builds the send command
 * from compose fields, and runOnArbitor executes it. Success is judged by the command's status and
 * by reading the server store afterwards, where the subject must appear in the recipient's inbox
 * and in the sender's Sent folder.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.MailboxSyncFromServerTest;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;

/**
 * A new letter built as the compose screen builds it and run as DataManager.startSendingMailMessage
 * runs it is posted to the server, which files it in Sent and delivers it to the local recipient.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMailThroughServerTest {

    @Test
    public void newLetterIsSentAndDelivered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseMailboxContext context = MailboxSyncFromServerTest.signIn(app);
        // An empty AttachmentsEditor gives a letter without attachments; build needs the
        // application and the signed-in context.
        SendMailParameters params = new SendMailParameters.SendMailBuilder()
                .setTo("Bob Brown <bob@pelraro.test>")
                .setSubject("Minutes of Monday")
                .setMessageBody("Hi Bob, the minutes are below.")
                .setAttachmentsEditor(new AttachmentsEditor())
                .build(app, context);

        CommandRequestFactory send = MailboxSyncFromServerTest.runOnArbitor(params.getCommand());

        // The result is the assertion message, so a failing status shows what the server answered.
        assertTrue(String.valueOf(send.getResult()), ServerCommandBase.statusOK(send.getResult()));
        assertTrue(subjects("bob@pelraro.test", MailStore.INBOX).contains("Minutes of Monday"));
        assertTrue(subjects(MailboxSyncFromServerTest.LOGIN, MailStore.SENT).contains("Minutes of Monday"));
    }

    /**
     * Collects the subjects of one folder of one account straight from the stub store, without
     * going through the app's own sync.
     */
    private static List<String> subjects(String login, long folder) {
        List<String> subjects = new ArrayList<String>();
        for (MailStore.Message message : MailServer.get().store().account(login).messages(folder)) {
            subjects.add(message.subject);
        }
        return subjects;
    }
}
