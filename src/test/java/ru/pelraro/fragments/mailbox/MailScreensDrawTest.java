/*
 * Draws each main mail screen into an offscreen bitmap with native graphics, after checking a few
 * views the screen must hold. Each test reaches its screen through UserFlow: sign in, tap or pick
 * a toolbar action, then waitForScreen. It ends by drawing that activity's decor view. Only the
 * account manager is shadowed here, and the screen is phone-sized at 360 by 640 dp.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FilledMailActivity;

/**
 * The mail screens hold and draw what their code looks up: the inbox's rows with their swipe actions, a letter with
 * attachments in the reader, the compose screen and the search screen.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowAppAccountManager.class)
public class MailScreensDrawTest {

    @Test
    public void inboxRowsWithTheirSwipeActionsDraw() {
        // Sign-in alone must leave the inbox list laid out, because its first child is read
        // without waiting.
        SlideStackActivity main = new UserFlow().signIn("alice@pelraro.test", "alice-pass");

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Rows are QuickActionView wrappers, which hold the swipe actions that draw() then
        // renders.
        assertTrue(list.getChildAt(0) instanceof QuickActionView);
        draw(main);
    }

    @Test
    public void aLetterWithAttachmentsDrawsItsTilesInTheReader() {
        UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The click goes to each matching row's first child, the content view that handles taps.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Quarterly report".equals(((TextView) row.findViewById(R.id.subject)).getText().toString())) {
                ((ViewGroup) row).getChildAt(0).performClick();
            }
        }
        final ReadActivity reader = user.waitForScreen(ReadActivity.class);
        // The attachment tiles appear after the reader screen does, so this polls until the
        // gallery exists and holds exactly two tiles.
        final RecyclerView tiles = user.waitFor(new Callable<RecyclerView>() {
            public RecyclerView call() {
                RecyclerView tiles = (RecyclerView) reader.findViewById(R.id.attachments_gallery);
                return tiles != null && tiles.getChildCount() == 2 ? tiles : null;
            }
        });

        // A gallery of zero height would draw nothing, so its laid-out height is checked before
        // drawing.
        assertTrue(tiles.getHeight() > 0);
        // The first tile uses the unknown-file layout, and its name view must read "report".
        assertEquals("report", ((TextView) tiles.getChildAt(0).findViewById(R.id.unknown_file_name)).getText().toString());
        draw(reader);
    }

    @Test
    public void composeShowsToAndCcBccUntilCcBccIsTapped() {
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        user.click(R.id.toolbar_action_new);
        FilledMailActivity compose = user.waitForScreen(FilledMailActivity.class);

        // A new letter shows no retry block, and copy and blind copy stay merged into one field
        // until that field gains focus.
        assertFalse(compose.findViewById(R.id.retry_block).isShown());
        assertTrue(compose.findViewById(R.id.to).isShown());
        assertTrue(compose.findViewById(R.id.copy_blind_copy).isShown());
        assertFalse(compose.findViewById(R.id.copy).isShown());
        draw(compose);

        // Focus, not a click, opens the separate copy fields. settle lets the focus change take
        // effect.
        compose.findViewById(R.id.copy_blind_copy).requestFocus();
        user.settle();
        assertTrue(compose.findViewById(R.id.copy).isShown());
        assertTrue(compose.findViewById(R.id.blind_copy).isShown());
        assertFalse(compose.findViewById(R.id.copy_blind_copy).isShown());
    }

    @Test
    public void searchOpensWithItsField() {
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        user.click(R.id.toolbar_action_search);
        SearchActivity search = user.waitForScreen(SearchActivity.class);

        // The search field sits inside the screen's CustomSearchToolbar and is reached through
        // getSearchView.
        AutoCompleteTextView field = ((ru.pelraro.ui.CustomSearchToolbar) search.findViewById(R.id.toolbar)).getSearchView();
        assertTrue(field.isShown());
        draw(search);
    }

    /** Draws the whole window, as the screen does: a view whose drawable is missing fails here. */
    private static void draw(Activity activity) {
        // The bitmap takes the decor view's laid-out size, so the window must already be measured.
        // A width or height of 0 makes createBitmap throw.
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
