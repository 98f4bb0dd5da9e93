/*
 * Checks address parsing at the two places the app uses it. List rows are built as JSON arrays the
 * way the server sends them, with escaped HTML, and MailMessage must give the sender for one
 * folder and the recipients for another. Compose recipients are joined with ", " and must parse
 * back to the same names and emails, and empty or blank input must give no addresses.
 */
package ru.pelraro.util.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

/**
 * Header addresses as the app meets them: message list rows (escaped by the server), and the
 * recipient fields of the compose screen, which are joined into one line and parsed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmailAddressParserTest {

    private static MailMessage listRow(long folder, String from, Object to) {
        // Every one of the 23 slots starts as an empty string, so slots the test does not set
        // still hold a string value; only the sender, recipient, folder and the few slots set here
        // vary.
        Object[] row = new Object[23];
        Arrays.fill(row, "");
        row[0] = "100";
        row[7] = from;
        row[20] = from;
        row[10] = 1700000000;
        row[16] = folder;
        row[22] = to;
        return new MailMessage(new JSONArray(Arrays.asList(row)), new MailPriority.MailsListPriorityParser());
    }

    @Test
    public void listRowGivesSenderOrRecipientsByFolder() {
        // The entities must be decoded before parsing, and the quoted comma inside "Lee, Ann" must
        // not split the name.
        MailMessage inbox = listRow(0, "&quot;Lee, Ann&quot; &lt;ann@pelraro.test&gt;", "bob@pelraro.test");
        assertEquals("Lee, Ann", inbox.getName());
        assertEquals(Collections.singletonList("ann@pelraro.test"), inbox.getEmails());

        // Recipients are split on both ";" and ",", and the trailing comma adds no empty address,
        // so exactly two come back.
        MailMessage sent = listRow(500000, "ann@pelraro.test", "bob@pelraro.test; &quot;Carol&quot; &lt;carol@pelraro.test&gt;,");
        assertEquals(Arrays.asList("bob@pelraro.test", "carol@pelraro.test"), sent.getEmails());
        // A JSON null recipient slot gives no recipients at all.
        assertEquals(Collections.emptyList(), listRow(500000, "ann@pelraro.test", org.json.JSONObject.NULL).getEmails());
    }

    @Test
    public void composeRecipientsSurviveJoinAndParse() {
        // The name holds both a comma and quotes, the hardest case for a joined line to survive.
        String line = TextUtils.join(", ", Arrays.asList(
                new EmailAddress("Doe, \"J\"", "j@pelraro.test", null),
                new EmailAddress(null, "bob@pelraro.test", null)));
        EmailAddress[] parsed = EmailAddressParser.parse(line);
        assertEquals(2, parsed.length);
        assertEquals("Doe, \"J\"", parsed[0].getName());
        assertEquals("j@pelraro.test", parsed[0].getEmail());
        assertNull(parsed[1].getName());
        // With no name the display name falls back to the bare email.
        assertEquals("bob@pelraro.test", parsed[1].getDisplayName());
    }

    @Test
    public void emptyPartsAndInputGiveNoAddresses() {
        // null input gives an empty array, not null.
        assertEquals(0, EmailAddressParser.parse(null).length);
        // A line of only separators and spaces gives no addresses rather than empty ones.
        assertEquals(0, EmailAddressParser.parse(" , ;").length);
        EmailAddress[] bare = EmailAddressParser.parse("Undisclosed <>");
        // Empty angle brackets keep the name but leave the email null.
        assertEquals("Undisclosed", bare[0].getName());
        assertNull(bare[0].getEmail());
    }
}
