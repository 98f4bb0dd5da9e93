/*
 * Checks that merging a fetched page of one folder does not overwrite a letter already stored
 * under the same id in another folder with local changes. The stored row is created first. A page
 * holding a copy of that letter in folder 0 is then merged through MergeMessagesCommand using the
 * same DAO. Finally the row is read back to confirm that its folder and change bits are untouched.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;

/**
 * A page of a folder meets a letter that is already stored outside the folder's rows (moved here and not yet sent, or
 * a push's placeholder written while the page was merged): the letter's local edits stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class})
public class MergeMessagesCommandTest {

    @Test
    public void aLetterMovedToSpamStaysThereWhenAnInboxPageStillListsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(app);
        MailMessage moved = letter(950L);
        // Value 4 as a pending local change; the final assertion compares against the same value,
        // so a merge that resets the bitmask fails here.
        moved.setLocalChangesBitmask(1 << 2);
        dao.create(moved);

        List<MailMessage> inboxPage = new ArrayList<MailMessage>();
        inboxPage.add(letter(0L));
        // The page's letter carries the stored row's id but folder 0, so the merge meets an
        // existing letter rather than a new one.
        new MergeMessagesCommand(dao, MailContentProvider.getMailsContentDao(app),
                new MergeCommand.MergeParams<MailMessage>(inboxPage, 0, 0, 60, 0L, "alice@pelraro.test")).request(dao);

        // Index 0 assumes the table still holds a single row after the merge.
        MailMessage stored = dao.queryForAll().get(0);
        assertEquals(950L, stored.getFolder());
        assertEquals(1 << 2, stored.getLocalChangesBitmask());
    }

    // Builds a complete letter with a fixed id, account and date; the stored row and the page copy
    // both come from here, so they differ only in folder.
    private static MailMessage letter(long folder) {
        MailMessage message = new MailMessage();
        message.setId("10000000020");
        message.setmFolder(folder);
        message.setAccountName("alice@pelraro.test");
        message.setmDate(new Date(1765000000000L));
        message.setMFromFull("bob@pelraro.test");
        message.setMToFull("alice@pelraro.test");
        message.setSubject("Prize");
        message.setSnippet("");
        message.setPriority(MailPriority.NORMAL);
        return message;
    }
}
