/*
 * Opens the first letter of the signed-in mailbox and taps a reader action that opens a chooser
 * dialog. The rows helper waits for the latest AlertDialog to lay out its list and then reads
 * every row's text from the adapter, covering rows that are off screen as well. The move test
 * expects the folder names, and the reply test expects at least two non-empty choices.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The reader's choosers show a row for each choice: the folders to move a letter to and the ways to answer it.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowAppAccountManager.class)
public class ReaderDialogsTest {

    @Test
    public void moveListsTheFoldersByName() {
        UserFlow user = openFirstLetter();
        user.click(R.drawable.ic_action_move);

        List<String> rows = rows(user);
        assertTrue(rows.toString(), rows.contains("Spam") && rows.contains("Work") && rows.contains("Trash"));
    }

    @Test
    public void replyOffersItsChoicesByName() {
        UserFlow user = openFirstLetter();
        user.click(R.drawable.ic_action_reply);

        List<String> rows = rows(user);
        assertTrue(rows.toString(), rows.size() >= 2);
        for (String row : rows) {
            assertTrue(rows.toString(), row.length() > 0);
        }
    }

    /**
     * The first row of the message list is the first child of the recycler view, and its first
     * child is the view that takes the click. The helper returns only once the reader screen is on
     * top.
     */
    private static UserFlow openFirstLetter() {
        UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        ((ViewGroup) ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0)).getChildAt(0).performClick();
        user.waitForScreen(ReadActivity.class);
        return user;
    }

    /** The texts of the rows the latest dialog shows. */
    private static List<String> rows(UserFlow user) {
        // The wait ends only once the latest dialog's list has child views, so a dialog that is
        // still being laid out is not read too early.
        final ListView list = user.waitFor(new Callable<ListView>() {
            public ListView call() {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                return dialog != null && dialog.getListView().getChildCount() > 0 ? dialog.getListView() : null;
            }
        });
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Rows are built from the adapter, not from list children, so every choice counts even
        // when it lies off screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.text);
            // Rows that lack R.id.text fall back to the platform's text1 view, which needs a
            // second getView for that position. A row with neither view fails with a null pointer.
            if (text == null) {
                text = (TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1);
            }
            rows.add(text.getText().toString());
        }
        assertEquals(adapter.getCount(), rows.size());
        return rows;
    }
}
