package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.SlideStackActivity;

/**
 * After the real sign-in the main screen's message list loads the inbox from the mail server (the token that the
 * list's commands ask AccountManager for comes from the app's own authenticator) and shows one row per letter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = ShadowAppAccountManager.class)
public class MailboxListFragmentTest {

    @Test
    public void inboxLettersAppearInTheListAfterSignIn() throws Exception {
        SlideStackActivity activity = new UserFlow().signIn("alice@pelraro.test", "alice-pass");

        assertNotNull(AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(new Account("alice@pelraro.test", "com.my.mail"), "ru.pelraro.mpop.token"));
        List<String> expected = new ArrayList<String>();
        for (MailStore.Message message : MailServer.get().store().account("alice@pelraro.test").messages(MailStore.INBOX)) {
            expected.add(message.subject);
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.subject);
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        Collections.sort(subjects);
        Collections.sort(expected);
        assertTrue(expected.size() > 1);
        assertEquals(expected, subjects);
    }
}
