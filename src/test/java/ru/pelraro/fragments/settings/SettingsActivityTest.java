/*
 * Builds the real SettingsActivity under Robolectric and checks two things: the push preference
 * has a summary, and toggling the addressbook_sync checkbox starts SystemContactsManagerService
 * with an enable or disable action. The shadow's queue of started services holds everything since
 * setup, so it is drained before the toggles are checked.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.syncadapter.SystemContactsManagerService;

/**
 * The settings screen shows the push entry with its on/off summary, and turning the address book
 * merge on or off tells the contacts service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void addressBookMergeSwitchStartsTheContactsService() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference push = activity.findPreference("push");
        assertNotNull(push.getSummary());

        CheckBoxPreference merge = (CheckBoxPreference) activity.findPreference("addressbook_sync");
        // Empties the queue of services started while the activity was set up. The next
        // getNextStartedService call then returns the one the checkbox change caused; without
        // this, the assertions would read a start-up service instead.
        while (shadowOf(activity).getNextStartedService() != null) {
            // services the start-up asked for
        }
        merge.setChecked(true);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(SystemContactsManagerService.class.getName(), started.getComponent().getClassName());
        assertEquals("enable_merge_local_contacts", started.getAction());

        merge.setChecked(false);
        assertEquals("disable_merge_local_contacts", shadowOf(activity).getNextStartedService().getAction());
    }
}
