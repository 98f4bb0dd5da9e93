/*
 * Checks that the insert command, run twice for one message id and account with different bodies,
 * leaves a single stored row carrying the second body, reading the table back through the content
 * DAO.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;

/**
 * A letter's body that is stored a second time (the reader and the body prefetch both fetched it) replaces the
 * stored one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class})
public class InsertMailContentCommandTest {

    @Test
    public void aBodyStoredAgainReplacesTheStoredOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The two bodies differ only in the hour, so the last assertion can tell which insert won;
        // the second one is expected to remain.
        for (String body : new String[] {"Lunch at noon?", "Lunch at one?"}) {
            MailMessageContent content = new MailMessageContent();
            // Each pass uses the same id and account, which is what makes the second insert a
            // repeat of the first rather than a new letter.
            content.setId("10000000020");
            content.setAccount("alice@pelraro.test");
            content.setBodyHTML(body);
            // The table is read right after the loop, so the test relies on execute having stored
            // the row by the time it returns.
            new InsertMailContentCommand(app, new InsertMailContentCommand.Params(content)).execute();
        }

        List<MailMessageContent> stored = MailContentProvider.getMailsContentDao(app).queryForAll();
        // One row means the second insert replaced the first; two would mean it added a duplicate.
        assertEquals(1, stored.size());
        assertEquals("Lunch at one?", stored.get(0).getBodyHTML());
    }
}
