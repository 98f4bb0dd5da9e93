/*
 * Robolectric tests that sign alice in through the real screens, open Settings from the accounts
 * drawer and drive each settings screen, then check what the stub mail server keeps: names, phone,
 * sessions and push filters. Each test starts by signing in, with a password or through the phone
 * flow, and reaches its screen through openSettings and tapPreference. The static helpers are
 * public or package-level and are used by WriteMailTest too. Waits on user.waitFor take a callable
 * that returns null until the screen or server is ready.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.start.AppServices;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.DeleteAccountActivity;
import ru.pelraro.mailapp.FiltersSettingsActivity;
import ru.pelraro.mailapp.FoldersSettingsActivity;
import ru.pelraro.mailapp.SmsLoginActivity;
import ru.pelraro.mailapp.TutorialMyComActivity;
import ru.pelraro.fragments.view.RegPhoneEditor;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FilledMailActivity;

/**
 * The settings jobs as a user does them: signed in through the real screens, Settings opened from the accounts
 * drawer, each screen reached from there; what the server keeps is checked in the replacement mail server.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class SettingsJobsTest {

    /**
     * Every test signs in as this account and checks its server record.
     */
    private static final String ALICE = "alice@pelraro.test";

    /**
     * The screen driver for this test instance, new for each test.
     */
    private final UserFlow user = new UserFlow();

    @Test
    public void settingsOfferFoldersFiltersPhoneAndAccountDeletion() {
        user.signIn(ALICE, "alice-pass");
        SettingsActivity settings = openSettings(user);
        Object[][] entries = {{"folders_settings_screen", FoldersSettingsActivity.class},
                {"filters_screen", FiltersSettingsActivity.class}, {"change_phone_screen", AccountPhoneSettingsActivity.class},
                {"delete_account_screen", DeleteAccountActivity.class}};
        // Each key must open its screen with alice's login in the "account_login" extra; the
        // screen is closed and Settings awaited before the next key.
        for (Object[] entry : entries) {
            tapPreference(user, settings, (String) entry[0]);
            // asSubclass turns the Class from the table into one that waitForScreen takes.
            Activity screen = user.waitForScreen(((Class<?>) entry[1]).asSubclass(Activity.class));
            assertEquals(ALICE, screen.getIntent().getStringExtra("account_login"));
            screen.finish();
            user.waitForScreen(SettingsActivity.class);
        }
    }

    @Test
    public void anAccountsSignatureEndsItsNewLetters() {
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        SettingsActivity settings = openSettings(user);
        tapPreference(user, settings, "subscript_screen");
        SubscriptPreferenceActivity signatures = user.waitForScreen(SubscriptPreferenceActivity.class);
        // The signature preference's key is made from the account login.
        SubscriptPreference signature = (SubscriptPreference) signatures.findPreference(SubscriptPreference.buildPrefKey(ALICE));
        tapPreference(user, signatures, signature.getKey());
        signature.getEditText().setText("Alice from the lab");
        // The positive button saves the text, which then shows as the preference's summary.
        confirm(signature.getDialog());
        user.settle();
        assertEquals("Alice from the lab", signature.getSummary());
        // Backs out of both settings screens to the main screen before writing a letter.
        signatures.onBackPressed();
        settings.onBackPressed();
        user.waitForScreen(SlideStackActivity.class);

        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        FilledMailActivity compose = user.waitForScreen(FilledMailActivity.class);
        String body = ((EditText) compose.findViewById(R.id.mailbox_create_new_body)).getText().toString();
        // A new letter's body must end with the "--" line and the signature.
        assertTrue(body, body.endsWith("\n--\nAlice from the lab"));
    }

    @Test
    public void endingOtherSessionsEndsThemOnTheServer() {
        signInByPhone(user);
        tapPreference(user, openSettings(user), "security_screen");
        SecuritySettingsActivity security = user.waitForScreen(SecuritySettingsActivity.class);
        // The auth token cached on the device before the sessions are ended.
        final String before = session(ALICE);
        ListView accounts = (ListView) security.findViewById(R.id.accounts_list);
        // The button with this id in the first account row ends the other sessions; its dialog is
        // confirmed next.
        accounts.getChildAt(0).findViewById(R.id.change_phone_button).performClick();
        user.settle();
        confirm(ShadowDialog.getLatestDialog());
        final String ended = RuntimeEnvironment.getApplication().getString(R.string.terminate_sessions_success);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(ended) ? true : null;
            }
        });
        // The server no longer knows the old session once the success toast has shown.
        assertNull(MailServer.get().store().bySession(before));
    }

    @Test
    public void namesComeFromTheServerAndAChangedNameGoesBack() {
        user.signIn(ALICE, "alice-pass");
        tapPreference(user, openSettings(user), "avatar_and_name_screen");
        AccountAvatarAndNameActivity screen = user.waitForScreen(AccountAvatarAndNameActivity.class);
        final ListView accounts = (ListView) screen.findViewById(R.id.accounts_list);
        // The names arrive from the server after the screen opens, so the wait goes on until the
        // first row's first name is not empty.
        TextView first = user.waitFor(new Callable<TextView>() {
            public TextView call() {
                TextView first = accounts.getChildCount() == 0 ? null : (TextView) accounts.getChildAt(0).findViewById(R.id.account_first_name);
                return first != null && first.getText().length() > 0 ? first : null;
            }
        });
        assertEquals("Alice", first.getText().toString());

        // The row's icon opens the edit dialog, whose text field takes the new name.
        accounts.getChildAt(0).findViewById(R.id.account_first_name_icon).performClick();
        user.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("Alicia");
        confirm(dialog);
        // The test passes once the server record's first name is the edited one.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Alicia".equals(MailServer.get().store().account(ALICE).first) ? true : null;
            }
        });
    }

    @Test
    public void aFolderPushFilterIsKeptAndReachesTheServer() throws Exception {
        user.signIn(ALICE, "alice-pass");
        // Called after steps that hand work to app services, so their results exist before they
        // are read.
        AppServices.runStarted();
        tapPreference(user, openSettings(user), "push");
        PushSettingsActivity push = user.waitForScreen(PushSettingsActivity.class);
        assertEquals(push.getString(R.string.pref_push), push.getActionBar().getTitle());
        // Taps push on the settings screen, then the filter entry inside the push screen.
        tapPreference(user, push, "push");
        tapPreference(user, (PreferenceScreen) push.findPreference("push"), "push_filtration_screen");
        tapPreference(user, user.waitForScreen(PushFilterSettingsActivity.class), "push_filtration_folder_screen");
        FoldersPushFilterActivity folders = user.waitForScreen(FoldersPushFilterActivity.class);
        // Turns the folder filter on; runStarted then lets the change go out.
        user.click(R.id.switch_layout);
        AppServices.runStarted();

        assertTrue(BaseSettingsActivity.isFolderFilterEnabled(folders));
        Set<String> filtered = FoldersPushFilterActivity.getSelectedFolders(folders, ALICE);
        // The server keeps the push settings as JSON; the folder filter sits under settings,
        // capabilities, can_mail, Filter, Folder.
        JSONObject sent = new JSONObject(MailServer.get().store().account(ALICE).pushSettings).getJSONObject("settings")
                .getJSONObject("capabilities").getJSONObject("can_mail").getJSONObject("Filter").getJSONObject("Folder");
        assertTrue(sent.getBoolean("enabled"));
        Set<String> sentIds = new HashSet<String>();
        for (int i = 0; i < sent.getJSONArray("filterList").length(); i++) {
            sentIds.add(sent.getJSONArray("filterList").getString(i));
        }
        // The filter list sent must not be empty and must hold the same folder ids as the device.
        assertFalse(filtered.isEmpty());
        assertEquals(filtered, sentIds);

        // Once the switch's settings are sent the rows can be ticked: Work's push goes on, on the server too.
        user.settle();
        // Example: 1002 is in the sent filter list; ticking Work and leaving the screen takes 1002
        // out of the list on the server.
        assertTrue(sentIds.contains("1002"));
        folderRow(folders, "Work").performClick();
        user.settle();
        assertTrue(((CheckBox) folderRow(folders, "Work").findViewById(R.id.checkbox)).isChecked());
        folders.onBackPressed();
        AppServices.runStarted();
        assertFalse(new JSONObject(MailServer.get().store().account(ALICE).pushSettings).getJSONObject("settings")
                .getJSONObject("capabilities").getJSONObject("can_mail").getJSONObject("Filter").getJSONObject("Folder")
                .getJSONArray("filterList").toString().contains("1002"));
    }

    /** A filter change that cannot reach the server is undone when its screen opens again. */
    @Test
    public void aPushFilterChangeThatCouldNotBeSentIsUndone() {
        user.signIn(ALICE, "alice-pass");
        AppServices.runStarted();
        tapPreference(user, openSettings(user), "push");
        PushSettingsActivity push = user.waitForScreen(PushSettingsActivity.class);
        tapPreference(user, push, "push");
        tapPreference(user, (PreferenceScreen) push.findPreference("push"), "push_filtration_screen");
        PushFilterSettingsActivity filters = user.waitForScreen(PushFilterSettingsActivity.class);
        // Each pair is a filter screen's key and the row title shown on it.
        String[][] rows = {{"push_filtration_folder_screen", "Work"}, {"push_filtration_social_screen", "Facebook"}};
        // Turns each filter on while the server is up and waits for its row, so both screens have
        // sent a state before the server stops.
        for (String[] row : rows) {
            tapPreference(user, filters, row[0]);
            user.click(R.id.switch_layout);
            AppServices.runStarted();
            filterRow(row[1]);
            user.top().onBackPressed();
            user.settle();
        }
        // With the server stopped, a change made below cannot be sent.
        MailServer.stop();
        for (String[] row : rows) {
            tapPreference(user, filters, row[0]);
            // The state the server last got; the tap must flip it on screen, and reopening the
            // screen must show this state again.
            boolean sent = ticked(row[1]);
            filterRow(row[1]).performClick();
            user.settle();
            assertEquals(!sent, ticked(row[1]));
            user.top().onBackPressed();
            AppServices.runStarted();
            user.settle();
            tapPreference(user, filters, row[0]);
            assertEquals(row[1], sent, ticked(row[1]));
            user.top().onBackPressed();
            user.settle();
        }
    }

    /** The row with this title on the filter screen on top, once it is shown. */
    private View filterRow(final String name) {
        return user.waitFor(new Callable<View>() {
            public View call() {
                try {
                    // folderRow throws AssertionError while the row is missing; catching it
                    // returns null so the wait goes on.
                    return folderRow(user.waitForScreen(SocialPushFilterActivity.class), name);
                } catch (AssertionError notYet) {
                    return null;
                }
            }
        });
    }

    private boolean ticked(String name) {
        return ((CheckBox) filterRow(name).findViewById(R.id.checkbox)).isChecked();
    }

    /**
     * Looks only at the list's laid-out children for a title equal to the name; throws
     * AssertionError when none matches.
     */
    private static View folderRow(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void thePhoneIsChangedAfterBothNumbersAreConfirmed() {
        user.signIn(ALICE, "alice-pass");
        tapPreference(user, openSettings(user), "change_phone_screen");
        user.waitForScreen(AccountPhoneSettingsActivity.class);
        user.click(R.id.change_phone_button);
        // The flow first needs the code sent to the current number, then the new number and its
        // own code.
        typeCode(user, codeSentTo(user, "+79990000001"));
        enterNewPhone(user, "9990000077");
        final String newCode = codeSentTo(user, "+79990000077");
        // A code sure to differ from the real one: "111111" when the real code is "000000",
        // otherwise "000000".
        typeCode(user, newCode.equals("000000") ? "111111" : "000000");
        final String wrong = RuntimeEnvironment.getApplication().getString(R.string.unable_to_complete_request);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(wrong) ? true : null;
            }
        });
        // A wrong code leaves the server's phone unchanged.
        assertEquals("+79990000001", MailServer.get().store().account(ALICE).phone);

        // The right code completes the change and returns to Settings.
        typeCode(user, newCode);
        user.waitForScreen(SettingsActivity.class);
        assertEquals("+79990000077", MailServer.get().store().account(ALICE).phone);

        // The number now kept is refused as a new one.
        tapPreference(user, (SettingsActivity) user.top(), "change_phone_screen");
        user.waitForScreen(AccountPhoneSettingsActivity.class);
        user.click(R.id.change_phone_button);
        // Waits for a code to the kept number that differs from the one already used, so the old
        // code is not typed again.
        typeCode(user, user.waitFor(new Callable<String>() {
            public String call() {
                String code = MailServer.get().store().lastCode("+79990000077");
                return code.equals(newCode) ? null : code;
            }
        }));
        // Entering the number already kept brings up the "same phone" toast.
        enterNewPhone(user, "9990000077");
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.change_phone_phone_same)));
    }

    @Test
    public void aboutsLegalPagesOpen() throws Exception {
        user.signIn(ALICE, "alice-pass");
        tapPreference(user, openSettings(user), "about_screen");
        AboutActivity about = user.waitForScreen(AboutActivity.class);
        ViewGroup list = (ViewGroup) about.findViewById(R.id.legal_information);
        // For each page the row with that text is clicked, then the link the started activity
        // would open is fetched.
        for (String page : new String[] {"Terms of use", "Privacy policy"}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof TextView && page.contentEquals(((TextView) row).getText())) {
                    row.performClick();
                }
            }
            // The browser that the link opens loads the page.
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            HttpURLConnection browser = (HttpURLConnection) new URL(view.getDataString()).openConnection();
            assertEquals(200, browser.getResponseCode());
            // The page must answer 200 and its text must contain the page's title.
            assertTrue(new String(browser.getInputStream().readAllBytes(), "UTF-8").contains(page));
        }
    }

    /** Types the new number into the phone field of the screen on top, once the field is there, and sends it. */
    private static void enterNewPhone(final UserFlow user, String number) {
        // instanceof is false while the field is missing, so null keeps the wait going.
        user.waitFor(new Callable<RegPhoneEditor>() {
            public RegPhoneEditor call() {
                return user.top().findViewById(R.id.phone) instanceof RegPhoneEditor ? (RegPhoneEditor) user.top().findViewById(R.id.phone) : null;
            }
        }).setText(number);
        user.click(R.id.change_phone_button);
    }

    /** Types a code into the code field of the phone screen on top, once the field is there. */
    private static void typeCode(final UserFlow user, String code) {
        // findViewById gives null while the field is missing, which keeps the wait going.
        EditText field = user.waitFor(new Callable<EditText>() {
            public EditText call() {
                return (EditText) user.top().findViewById(R.id.code_text);
            }
        });
        field.setText(code);
        user.settle();
    }

    /** The code that the server sent to this number, once it has sent one. */
    static String codeSentTo(UserFlow user, final String phone) {
        return user.waitFor(new Callable<String>() {
            public String call() {
                return MailServer.get().store().lastCode(phone);
            }
        });
    }

    /** Opens Settings from the accounts drawer of the main screen. */
    public static SettingsActivity openSettings(UserFlow user) {
        user.click(R.id.settings_layout);
        return user.waitForScreen(SettingsActivity.class);
    }

    /** Taps the preference with this key, as a tap on its row does. */
    public static void tapPreference(UserFlow user, PreferenceActivity screen, String key) {
        tapPreference(user, screen.getPreferenceScreen(), key);
    }

    /** Taps the preference with this key on a screen or on a screen opened inside it. */
    public static void tapPreference(UserFlow user, PreferenceScreen root, String key) {
        // Found by key, then clicked at the root adapter row that holds this same object, as a row
        // tap does.
        Preference preference = root.findPreference(key);
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == preference) {
                root.onItemClick(null, null, i, 0);
            }
        }
        user.settle();
    }

    /**
     * Presses the positive button; the dialog must be an AlertDialog.
     */
    public static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs alice in with her phone number through the real screens: service chooser, its tutorial, SMS code. */
    static void signInByPhone(final UserFlow user) {
        user.launch();
        // The first row of the mail services list, then Next on each tutorial page while one is on
        // top.
        user.tapRow(R.id.mail_services, 0);
        while (user.top() instanceof TutorialMyComActivity) {
            user.click(R.id.next);
        }
        final SmsLoginActivity sms = user.waitForScreen(SmsLoginActivity.class);
        ((EditText) sms.findViewById(R.id.phone)).setText("9990000001");
        user.click(R.id.request_code);
        // The code field takes the code once the app has heard that it was sent (and how long it is).
        String code = user.waitFor(new Callable<String>() {
            public String call() {
                // The code is read only once the code field is shown, so it is typed where the app
                // expects it.
                return sms.findViewById(R.id.password_layout).isShown() ? MailServer.get().store().lastCode("+79990000001") : null;
            }
        });
        ((EditText) sms.findViewById(R.id.password)).setText(code);
        // Ends the sign-in by waiting for the inbox through the flow.
        user.inbox();
    }

    /**
     * The auth token cached for this login's account, or null when none is cached.
     */
    private static String session(String login) {
        return AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(new Account(login, "com.my.mail"), "ru.pelraro");
    }
}
