/*
 * Puts a RegularMailMessagesAdapter into a MailList with an empty view and lays the list out by
 * hand at 360 by 640. Before any messages, the empty view must be visible. After two messages are
 * set and the list is measured and laid out, the empty view must be gone and two rows must exist.
 * The rows show the sender's display name or bare address and the subject, in bold only for the
 * unread message.
 */
package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MessageOperations;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

/**
 * The message list shows one row per message: the sender's name and the subject, in bold while the
 * message is unread; the empty view shows only while there are no messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RegularMailMessagesAdapterTest {

    /**
     * The row id is derived from the id's hash, and a fixed date and normal priority give the
     * adapter every field a row binds.
     */
    private static MailMessage message(String id, String from, String subject, boolean unread) {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setRowId(id.hashCode());
        message.setMFromFull(from);
        message.setSubject(subject);
        message.setIsNew(unread);
        message.setmDate(new Date(0));
        message.setPriority(MailPriority.NORMAL);
        return message;
    }

    @Test
    public void rowsShowSenderAndSubjectBoldWhileUnread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MailList list = new MailList(activity);
        TextView emptyView = new TextView(activity);
        list.setEmptyView(emptyView);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The data source only needs the selection callback, which this test never uses. The last
        // two arguments are passed as null.
        RegularMailMessagesAdapter adapter = new RegularMailMessagesAdapter(activity, new MailboxDataSource() {
            @Override
            public void onSelectedCountChanged(int countBefore, int countAfter) {
            }
        }, null, null);
        // NoOperations answers every row action with null, since no action is pressed in this
        // test.
        adapter.setMailbox(new NoOperations());
        list.setAdapter(adapter);
        // The list gets a fixed size when it becomes the content view, so the empty view is
        // already decided before any messages are set.
        activity.setContentView(list, new ViewGroup.LayoutParams(360, 640));
        assertEquals(View.VISIBLE, emptyView.getVisibility());

        adapter.setMessages(Arrays.asList(
                message("1", "Ann <ann@example.com>", "Hello", true),
                message("2", "bob@example.com", "Minutes", false)));
        // Measuring and laying out at the same exact size makes the RecyclerView bind its rows
        // now, without waiting for a frame, so the child count can be read right after.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);

        assertEquals(View.GONE, emptyView.getVisibility());
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        TextView sender = (TextView) first.findViewById(R.id.sender);
        TextView subject = (TextView) first.findViewById(R.id.subject);
        assertEquals("Ann", sender.getText().toString());
        assertEquals("Hello", subject.getText().toString());
        assertTrue(isBold(sender));
        View second = list.getChildAt(1);
        // A sender with no display name is expected to show the bare address.
        assertEquals("bob@example.com", ((TextView) second.findViewById(R.id.sender)).getText().toString());
        assertFalse(isBold((TextView) second.findViewById(R.id.subject)));
    }

    /** The row actions are not pressed here. */
    private static class NoOperations implements MessageOperations {
        public MailsAbstractFragment.QuickAction flagAction(MarkMessageCommand.MARK_OPERATION operation, String... ids) { return null; }
        public MailsAbstractFragment.QuickAction deleteAction(String... ids) { return null; }
        public MailsAbstractFragment.QuickAction readAction(MarkMessageCommand.MARK_OPERATION operation, String... ids) { return null; }
        public MailsAbstractFragment.QuickAction spamAction(String... ids) { return null; }
        public MailsAbstractFragment.QuickAction notSpamAction(String... ids) { return null; }
        public MailsAbstractFragment.QuickAction moveAction(String... ids) { return null; }
        public MailsAbstractFragment.QuickAction archiveAction(String... ids) { return null; }
    }

    /**
     * Bold is read from the view's typeface style bits, and a view with no typeface counts as not
     * bold.
     */
    private static boolean isBold(TextView view) {
        Typeface typeface = view.getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }
}
