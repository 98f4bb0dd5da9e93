/*
 * Builds a CompoundLetterView inside a Robolectric activity, adds one bubble from an address and
 * name, and types a second address into its text field. It then checks that emptiness, the bubble
 * count, the email list and the recipients all read back both addresses, bubble first.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A compose address field: each chosen contact becomes a bubble showing the name, and sending
 * reads the field back as the addresses with their names, typed text included.
 */
@RunWith(RobolectricTestRunner.class)
public class CompoundLetterViewTest {

    @Test
    public void bubblesAndTypedTextAreTheRecipients() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CompoundLetterView to = new CompoundLetterView(activity);
        // Attaching the view as the activity's content gives it a window and a fixed 360-pixel
        // width.
        activity.setContentView(to, new ViewGroup.LayoutParams(360, ViewGroup.LayoutParams.WRAP_CONTENT));
        // No suggestions are needed here, only the field itself.
        to.setAddressAdapter(null);
        assertTrue(to.isEmpty());

        to.addItem(new StringPair("ann@example.com", "Ann"));
        // The typed text is never turned into a bubble, yet it still counts: the bubble count
        // stays 1 while getEmails lists two addresses.
        to.getAutoCompleteTextView().setText("bob@example.com");

        assertFalse(to.isEmpty());
        assertEquals(1, to.getBubbleCount());
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), to.getEmails());
        // The StringPair's first value comes back as the email and its second as the name.
        assertEquals("Ann", to.getRecipients().get(0).getName());
        assertEquals("ann@example.com", to.getRecipients().get(0).getEmail());
        assertEquals("bob@example.com", to.getRecipients().get(1).getEmail());
    }
}
