/*
 * Builds a BottomBar by hand in a bare activity. Each button's view id is its icon resource, and
 * that id is how the bar finds, replaces and removes items. The test swaps an icon, clicks the new
 * button, toggles the bar's enabled state and removes a button. The click list at the end shows
 * which listeners ran.
 */
package ru.pelraro.ctrl.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Buttons are found by their icon: swapping the icon swaps the action, and switching the bar off
 * switches off every button, the overflow one too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BottomBarActionsTest {

    @Test
    public void iconSwapReplacesTheActionAndBarStateReachesButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomBar bar = new BottomBar(activity);
        final List<String> clicks = new ArrayList<String>();
        bar.addItem(android.R.drawable.ic_menu_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("reply");
            }
        });
        bar.addItem(android.R.drawable.ic_menu_delete, new BottomBar.BottomBarItem(android.R.string.cancel, android.R.string.cancel) {
            @Override
            public void onClick(View v) {
                clicks.add("delete");
            }
        });
        // An empty overflow list is set, yet the bar is expected to hold a third child at index 2,
        // so the overflow button is present even with nothing in it.
        bar.setOverflowItems(Collections.<BottomBar.BottomBarItem>emptyList());

        // The delete button's id and listener are replaced by the save icon and the archive
        // listener, while the button keeps its place as child 1.
        bar.setItemIcon(android.R.drawable.ic_menu_delete, android.R.drawable.ic_menu_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("archive");
            }
        });
        assertFalse(bar.hasItem(android.R.drawable.ic_menu_delete));
        assertTrue(bar.hasItem(android.R.drawable.ic_menu_save));
        assertEquals(android.R.drawable.ic_menu_save, bar.getChildAt(1).getId());

        bar.findViewById(android.R.drawable.ic_menu_save).performClick();
        bar.setEnabled(false);
        assertFalse(bar.findViewById(android.R.drawable.ic_menu_send).isEnabled());
        // Child 2 is the overflow button, so disabling the bar is expected to disable it too, not
        // only the buttons added with addItem.
        assertFalse(bar.getChildAt(2).isEnabled());
        bar.setEnabled(true);
        assertTrue(bar.findViewById(android.R.drawable.ic_menu_send).isEnabled());
        bar.removeItem(android.R.drawable.ic_menu_send);
        assertFalse(bar.hasItem(android.R.drawable.ic_menu_send));

        // Only the click on the swapped button is recorded, so the reply and delete listeners
        // never fire and the old delete action is gone after the swap.
        assertEquals("[archive]", clicks.toString());
    }
}
