/*
 * Checks search from the list toolbar end to end against the stub mail server. The test first
 * builds the expected subjects by scanning every listed folder of alice's mailbox on the server
 * for senders containing "carol", then drives the real screens through UserFlow: it opens search,
 * picks the sender tab, runs a query that matches nothing, runs "carol", reads the subjects of the
 * laid-out result rows, and opens the first one in the reader. The tab is found by walking the
 * view tree, since the test reaches it only by its visible title.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;

/**
 * Search from the list's toolbar: the words typed find the sender's letters on the server, and a result opens in
 * the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class SearchActivityTest {

    @Test
    public void sendersLettersAreFoundAndOpen() {
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        List<String> expected = new ArrayList<String>();
        // Folders are scanned in this fixed order and messages in the store's order, so the
        // expected list fixes both the count and the order that the results screen must match;
        // 1002L and 1003L are taken as they stand.
        for (long folder : new long[] {MailStore.INBOX, MailStore.SPAM, MailStore.SENT, MailStore.DRAFTS, MailStore.TRASH, 1002L, 1003L}) {
            for (MailStore.Message message : MailServer.get().store().account("alice@pelraro.test").messages(folder)) {
                // The sender is lower-cased before the match, so any "Carol" or "CAROL" in the
                // from header also counts, matching the query typed below.
                if (message.from.toLowerCase().contains("carol")) {
                    expected.add(message.subject);
                }
            }
        }

        user.click(R.id.toolbar_action_search);
        final SearchActivity search = user.waitForScreen(SearchActivity.class);
        // The tab must be tapped before typing, and the assertion fails the test early if no view
        // shows the sender tab's title.
        assertTrue(tapTab(search.findViewById(R.id.tabs), search.getString(R.string.tab_from)));
        AutoCompleteTextView query = ((CustomSearchToolbar) search.findViewById(R.id.toolbar)).getSearchView();
        // A search that finds nothing says so.
        query.setText("nobody-writes-this");
        // Sending IME_ACTION_SEARCH is how the query is submitted; setting the text alone does not
        // count as a search here.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView empty = (TextView) search.findViewById(R.id.empty_view);
                // Yields null rather than false while the empty view is hidden or shows other
                // text; a non-null value appears only once the condition holds.
                return empty.isShown() && search.getString(R.string.search_empty).contentEquals(empty.getText()) ? true : null;
            }
        });
        query.setText("carol");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ViewGroup results = user.waitFor(new Callable<ViewGroup>() {
            public ViewGroup call() {
                ViewGroup list = (ViewGroup) search.findViewById(R.id.recycler_view);
                // The first child must contain a subject view, so a header or placeholder child
                // alone does not end the wait; the list itself is returned for reading.
                return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.subject) != null ? list : null;
            }
        });

        // Only children currently attached are read, which is why the configuration asks for a
        // 2000dp tall screen: every matching row has to be laid out for the comparison to hold.
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView subject = (TextView) results.getChildAt(i).findViewById(R.id.subject);
            if (subject != null) {
                found.add(subject.getText().toString());
            }
        }
        // Equality of lists checks order as well as content, so an extra, missing or reordered
        // result fails here.
        assertEquals(expected, found);
        // The click goes to the row's first child, not the row, and the reader must then show
        // "Quarterly report", so that letter has to be the first result.
        View row = results.getChildAt(0);
        ((ViewGroup) row).getChildAt(0).performClick();
        final ReadActivity reader = user.waitForScreen(ReadActivity.class);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the fragment and its content can still be null while the reader loads, so
                // each is checked before the subject is read.
                return reader.getCurrentFragment() != null && reader.getCurrentFragment().getContent() != null
                        && "Quarterly report".equals(reader.getCurrentFragment().getContent().getSubject()) ? true : null;
            }
        });
    }

    /** Taps the tab with this title. */
    private static boolean tapTab(View view, String title) {
        // Matches the title ignoring case, then climbs to the nearest ancestor that has a click
        // listener, because the text view itself usually only shows the label; the result of that
        // click is returned.
        if (view instanceof TextView && title.equalsIgnoreCase(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        // Depth-first over children, stopping at the first subtree that reports a tap; the
        // instanceof test in the loop condition means a leaf view that is not the tab returns
        // false at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapTab(((ViewGroup) view).getChildAt(i), title)) {
                return true;
            }
        }
        return false;
    }
}
