/*
 * Calls BaseSettingsActivity's static rules directly on a bare Application, so no screen is built.
 * Accounts are added through the Robolectric AccountManager and the push window is written to the
 * default SharedPreferences.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * Settings the rest of the app decides by: archive instead of delete, and the push time window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void googleAccountWithArchiveFolderArchivesExceptInAllMail() {
        AccountManager manager = AccountManager.get(app);
        Account google = new Account("g@example.com", "com.my.mail");
        Account plain = new Account("p@example.com", "com.my.mail");
        manager.addAccountExplicitly(google, null, null);
        manager.addAccountExplicitly(plain, null, null);
        // The type user data separates the accounts: OAUTH is the type a Google sign-in records in
        // GoogleAccountPickerActivityTest, and the plain account gets DEFAULT.
        manager.setUserData(google, "type", "OAUTH");
        manager.setUserData(plain, "type", "DEFAULT");

        // Only the OAUTH account archives, and only when the fourth argument is true. With folder
        // id 500009 the result is false unless the last flag is true as well.
        assertTrue(BaseSettingsActivity.isArchiveInsteadOfDelete(app, "g@example.com", 0L, true, false));
        assertFalse(BaseSettingsActivity.isArchiveInsteadOfDelete(app, "g@example.com", 500009L, true, false));
        assertTrue(BaseSettingsActivity.isArchiveInsteadOfDelete(app, "g@example.com", 500009L, true, true));
        assertFalse(BaseSettingsActivity.isArchiveInsteadOfDelete(app, "g@example.com", 0L, false, false));
        assertFalse(BaseSettingsActivity.isArchiveInsteadOfDelete(app, "p@example.com", 0L, true, false));
    }

    @Test
    public void pushWindowIsTodayAtTheStoredHourAndMinute() {
        // commit writes synchronously, so the rules read these values. encodeTime packs an hour
        // and a minute into the long that the rules decode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("push_border_all_time", false)
                .putLong("push_border_from", TimePreference.encodeTime(22, 30))
                .putLong("push_border_to", TimePreference.encodeTime(7, 5))
                .commit();

        // With push_border_all_time false, the push window comes from the stored from and to
        // values.
        assertFalse(BaseSettingsActivity.isPushAllDay(app));
        Calendar start = Calendar.getInstance();
        // getPushStartTime returns epoch milliseconds for today at the stored start, here 22:30,
        // which the Calendar fields confirm.
        start.setTimeInMillis(BaseSettingsActivity.getPushStartTime(app));
        assertEquals(22, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        // Both ends are formatted as zero-padded hours and minutes joined by a hyphen, so 7 and 5
        // become 07:05. The window may run past midnight, from 22:30 to 07:05.
        assertEquals("22:30-07:05", BaseSettingsActivity.getTimeRange(app));
    }
}
