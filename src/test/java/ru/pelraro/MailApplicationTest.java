/*
 * Robolectric test that starts the real application object and checks what its onCreate leaves
 * behind: a data manager, a push transport, exactly one component licence and the stored app
 * version key.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the process: MailApplication.onCreate runs whole (Robolectric creates the application from the
 * manifest) and leaves the data manager, the push transport and its licence entry, and the stored app version.
 */
@RunWith(RobolectricTestRunner.class)
public class MailApplicationTest {

    @Test
    public void onCreateSetsUpDataPushAndVersion() {
        // The cast holds because Robolectric builds the application class named in the manifest,
        // and onCreate has already run by this point.
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDataManager());
        assertNotNull(app.getPushTransport());
        assertEquals(1, app.getComponentLicences().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains(MailApplication.KEY_PREF_APP_VERSION));
    }
}
