package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.MailboxSyncFromServerTest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.SlideStackActivity;

/**
 * After sign-in the main screen's message list loads the inbox from the mail server through the
 * data manager and shows one row per letter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MailboxListFragmentTest {

    @Test
    public void inboxLettersAppearInTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MailboxSyncFromServerTest.signIn(app);
        // As sign-in does before it opens the main screen.
        ((MailApplication) app).getDataManager().setAccount(new MailboxProfile(MailboxSyncFromServerTest.LOGIN, "alice-pass"));
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().visible().get();

        List<String> expected = new ArrayList<String>();
        for (MailStore.Message message : MailServer.get().store().account(MailboxSyncFromServerTest.LOGIN).messages(MailStore.INBOX)) {
            expected.add(message.subject);
        }
        RecyclerView list = null;
        long deadline = SystemClock.uptimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            list = (RecyclerView) activity.findViewById(R.id.recycler_view);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= expected.size()) {
                break;
            }
            Thread.sleep(100);
            if (SystemClock.uptimeMillis() > deadline) {
                break;
            }
        }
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
