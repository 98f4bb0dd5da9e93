/*
 * Fetches people suggestions through SearchPeopleFlowCommand against the stub server after signing
 * in. It then checks that the returned FilterData entries keep the display name and the email
 * address in separate fields.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.fragments.mailbox.FilterData;
import ru.pelraro.mailbox.cmd.MailboxSyncFromServerTest;
import ru.pelraro.mailbox.cmd.SearchPeopleFlowCommand;

/**
 * The people suggestions of the search screen, fetched as the data manager does it, come from the address book
 * with each name and address in its own field.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleSuggestionsTest {

    @Test
    public void suggestionsKeepNameAndAddressApart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchPeopleFlowCommand flow = MailboxSyncFromServerTest.runOnArbitor(
                new SearchPeopleFlowCommand(app, MailboxSyncFromServerTest.signIn(app)));

        // The result is the message, so a failed status shows the server's answer.
        assertTrue(String.valueOf(flow.getResult()), ServerCommandBase.statusOK(flow.getResult()));
        List<String> people = new ArrayList<String>();
        for (FilterData person : flow.getPeople()) {
            // Joins the two fields with a pipe so one string compares both; a name with the
            // address mixed in would give a different string.
            people.add(person.getDisplayName() + "|" + person.getEmailAddress());
        }
        // The whole list is printed on failure to show every suggestion that came back.
        assertTrue(people.toString(), people.contains("Bob Brown|bob@pelraro.test"));
        assertTrue(people.toString(), people.contains("Carol Clark|carol@pelraro.test"));
    }
}
