/*
 * Drives the mail app end to end under Robolectric with a paused main looper: each test begins
 * signed in as alice on the main screen, works the compose, reader, drafts, file browser and
 * picture gallery screens, then reads the stub mail server's store to see what arrived. Screen
 * code runs only when user.settle or user.waitFor lets queued work go, so every step that posts
 * work is followed by one of them. The callables given to user.waitFor return null while the
 * screen is not ready yet and a non-null value once it is, and that value becomes waitFor's
 * result. The nested DeviceMediaStore provider backs media store queries with an in-memory SQLite
 * database for the picture test.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.pelraro.fragments.settings.SettingsJobsTest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.ui.writemail.FilledMailActivity;

/**
 * Writing mail from the start: alice signs in through the real screens and writes from the main screen, the reader,
 * her drafts and the accounts drawer; what she wrote reaches the server.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class WriteMailTest {

    // Drives the screens for every test. JUnit makes a new test instance per test, so each test
    // gets its own flow.
    private final UserFlow user = new UserFlow();
    // The main screen that signIn returns; newLetter, openRow and openFolder all work on it.
    // theAccountPickedInTheBarIsTheOwnBcc replaces it after signing a second account in.
    private SlideStackActivity main;

    @Before
    public void signIn() {
        // Storage must read as mounted, because the file and picture tests write under the
        // external storage directory and the app's browser and gallery list it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = user.signIn("alice@pelraro.test", "alice-pass");
    }

    @Test
    public void newLetterToPickedAndTypedAddressesReachesEveryone() {
        FilledMailActivity compose = newLetter();
        CompoundLetterView to = (CompoundLetterView) compose.findViewById(R.id.to);
        final AutoCompleteTextView toText = to.getAutoCompleteTextView();
        // The field is focused first, so the typed text below reaches the focused field as
        // keyboard input would.
        toText.requestFocus();
        // The compose screen asks for the contacts sync; its suggestions come from the contacts it brings.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Cursor contacts = RuntimeEnvironment.getApplication().getContentResolver().query(Contact.CONTENT_URI, null, null, null, null);
                try {
                    // The wait goes on (null) until the contacts table has at least one row,
                    // because the suggestion list can only show contacts that have arrived.
                    return contacts != null && contacts.getCount() > 0 ? true : null;
                } finally {
                    if (contacts != null) {
                        contacts.close();
                    }
                }
            }
        });
        // Typed one committed character at a time, so the field filters its suggestions as it does
        // for a keyboard; a single setText would not go through the input connection.
        type(toText, "car");
        // Filtering runs on posted work, so the adapter is empty until the wait lets it finish.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toText.getAdapter().getCount() > 0 ? true : null;
            }
        });
        // Shows the list, selects its first row and completes it; the assertion below shows that
        // this row is Carol and that she becomes the first bubble.
        toText.showDropDown();
        user.settle();
        toText.setListSelection(0);
        toText.performCompletion();
        user.settle();
        // A backspace in the empty field selects Carol's bubble; typing on only drops the selection.
        toText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The trailing comma ends bob's address, so he becomes the second bubble after Carol.
        type(toText, "bob@pelraro.test,");
        // The order is pick first, then typed: Carol, then bob.
        assertEquals(Arrays.asList("carol@pelraro.test", "bob@pelraro.test"), to.getEmails());

        // Shows the Copy and Blind copy fields, which the next two lines fill.
        user.tap(compose.findViewById(R.id.copy_blind_copy));
        ((CompoundLetterView) compose.findViewById(R.id.copy)).getAutoCompleteTextView().setText("dan@pelraro.test");
        ((CompoundLetterView) compose.findViewById(R.id.blind_copy)).getAutoCompleteTextView().setText("feedback@pelraro.test");
        send(compose, "Team lunch", "Lunch at noon?");

        // Each To, Copy and Blind copy address must find the letter in its own inbox, the Bcc one
        // included.
        for (String login : new String[] {"carol@pelraro.test", "bob@pelraro.test", "dan@pelraro.test", "feedback@pelraro.test"}) {
            assertTrue(login, subjects(login, MailStore.INBOX).contains("Team lunch"));
        }
        // The sender's copy lands in alice's Sent folder as well.
        assertTrue(subjects("alice@pelraro.test", MailStore.SENT).contains("Team lunch"));
    }

    /** With the own-address Bcc setting on, the account picked in the compose screen's bar takes the Bcc place. */
    @Test
    public void theAccountPickedInTheBarIsTheOwnBcc() {
        // Turns the "bcc" preference on through the settings helpers, then finishes the settings
        // screen to go back to the main screen.
        SettingsJobsTest.tapPreference(user, SettingsJobsTest.openSettings(user), "bcc");
        user.top().finish();
        ListView accounts = (ListView) user.waitForScreen(SlideStackActivity.class).findViewById(R.id.account_list);
        // Clicks the last row of the drawer's account list; the next line then signs bob in, so
        // the bar's spinner below has alice's account to pick.
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();
        user.settle();
        main = user.signIn("bob@pelraro.test", "bob-pass");
        FilledMailActivity compose = newLetter();
        CompoundLetterView bcc = (CompoundLetterView) compose.findViewById(R.id.blind_copy);
        // With the setting on and bob active, Blind copy starts out holding bob's own address.
        assertEquals(Arrays.asList("bob@pelraro.test"), bcc.getEmails());

        // The first Spinner in the window, found depth first, is the account bar.
        Spinner bar = find(compose.getWindow().getDecorView(), Spinner.class);
        // Selects the row whose profile login is alice's. The loop does not break, so with two
        // matches the later one would win, and with none nothing changes and the last check fails.
        for (int i = 0; i < bar.getCount(); i++) {
            if ("alice@pelraro.test".equals(((MailboxProfile) bar.getItemAtPosition(i)).getLogin())) {
                bar.setSelection(i);
            }
        }
        user.settle();
        // After the selection settles, Blind copy holds alice's address in place of bob's.
        assertEquals(Arrays.asList("alice@pelraro.test"), bcc.getEmails());
    }

    // Depth-first, pre-order search that checks the view itself before its children and returns
    // the first view of the class, or null if there is none. For a view that is not a ViewGroup
    // the loop test fails at once.
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void replyAllGoesToSenderAndCopiesAndForwardCarriesTheFiles() {
        // Opens the seeded letter from the main list and waits until the reader shows its subject.
        ReadActivity reader = openLetter("Quarterly report");
        // Row 1 of the reply chooser is reply all.
        reply(reader, 1);
        FilledMailActivity reply = user.waitForScreen(FilledMailActivity.class);
        final CompoundLetterView to = (CompoundLetterView) reply.findViewById(R.id.to);
        // The addresses are filled in after the screen opens, so the wait goes on until To is no
        // longer empty.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return to.getEmails().isEmpty() ? null : true;
            }
        });
        // Reply all puts the sender in To and the other recipient in Copy.
        assertEquals(Arrays.asList("carol@pelraro.test"), to.getEmails());
        assertEquals(Arrays.asList("bob@pelraro.test"), ((CompoundLetterView) reply.findViewById(R.id.copy)).getEmails());
        // Sent without changes to subject or body; the app supplies the "Re: " subject that the
        // inboxes are checked for.
        send(reply, null, null);
        assertTrue(subjects("carol@pelraro.test", MailStore.INBOX).contains("Re: Quarterly report"));
        assertTrue(subjects("bob@pelraro.test", MailStore.INBOX).contains("Re: Quarterly report"));

        // The reader is still open under the closed reply screen, so the same reader serves the
        // forward (row 2).
        reply(reader, 2);
        FilledMailActivity forward = user.waitForScreen(FilledMailActivity.class);
        ((CompoundLetterView) forward.findViewById(R.id.to)).getAutoCompleteTextView().setText("dan@pelraro.test");
        send(forward, null, null);
        // The forward is read as the first message in dan's inbox.
        MailStore.Message forwarded = MailServer.get().store().account("dan@pelraro.test").messages(MailStore.INBOX).get(0);
        assertEquals("Fwd: Quarterly report", forwarded.subject);
        // Both of the letter's files go with the forward, in their original order.
        assertEquals("[report.txt, chart.png]", names(forwarded.attachments).toString());
    }

    @Test
    public void draftReopensAndIsSentAsChanged() {
        // Drafts is opened by folder id, then the saved draft is opened from the list into the
        // compose screen.
        openFolder(MailStore.DRAFTS);
        openRow("Holiday plans");
        FilledMailActivity draft = user.waitForScreen(FilledMailActivity.class);
        final EditText body = (EditText) draft.findViewById(R.id.mailbox_create_new_body);
        // The draft's body is loaded after the screen opens, so the wait goes on until its text
        // appears.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return body.getText().toString().contains("Not finished yet") ? true : null;
            }
        });
        assertEquals(Arrays.asList("carol@pelraro.test"), ((CompoundLetterView) draft.findViewById(R.id.to)).getEmails());
        assertEquals("Holiday plans", ((EditText) draft.findViewById(R.id.subject)).getText().toString());
        // Only the body is replaced; the recipient and the subject stay as loaded from the draft.
        send(draft, null, "The sea in May.");

        // After sending, the draft is gone from alice's Drafts on the server, and Carol's first
        // inbox message carries the new body.
        assertEquals(0, MailServer.get().store().account("alice@pelraro.test").messages(MailStore.DRAFTS).size());
        MailStore.Message sent = MailServer.get().store().account("carol@pelraro.test").messages(MailStore.INBOX).get(0);
        assertEquals("Holiday plans", sent.subject);
        assertTrue(sent.text, sent.text.contains("The sea in May."));
    }

    @Test
    public void filesPickedFromStorageGoWithTheLetterBarOneRemoved() throws Exception {
        // Two files go into Download on external storage before the compose screen opens, so the
        // browser lists them.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        write(new File(download, "notes.txt"), "Buy milk.");
        write(new File(download, "plan.txt"), "Step one.");
        FilledMailActivity compose = newLetter();
        // Row 0 of the attach list is a file; the file browser then opens on top.
        chooseAttachSource(0);
        Activity browser = user.top();
        // Opens the Download folder, then ticks both files in it.
        tapFile(browser, "Download");
        tapFile(browser, "notes.txt");
        tapFile(browser, "plan.txt");
        // Menu item with id 1 on the browser; the two tiles checked below show it hands both
        // picked files back to the compose screen.
        shadowOf(browser).clickMenuItem(1);
        user.settle();
        RecyclerView tiles = (RecyclerView) compose.findViewById(R.id.attachments_gallery);
        assertEquals(2, tiles.getAdapter().getItemCount());
        // Deletes the first tile, which the final assertion shows is notes.txt, leaving one tile.
        tiles.getChildAt(0).findViewById(R.id.attachment_delete_btn).performClick();
        user.settle();
        assertEquals(1, tiles.getAdapter().getItemCount());
        ((CompoundLetterView) compose.findViewById(R.id.to)).getAutoCompleteTextView().setText("bob@pelraro.test");
        send(compose, "The plan", null);

        MailStore.Message letter = MailServer.get().store().account("bob@pelraro.test").messages(MailStore.INBOX).get(0);
        assertEquals("The plan", letter.subject);
        // Only the file that kept its tile is attached.
        assertEquals("[plan.txt]", names(letter.attachments).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesFromTheMediaStoreGoAtTheChosenSize() throws Exception {
        // Must come before the inserts below, which go to the media store authority.
        DeviceMediaStore.register();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // After the loop this holds hill.png's length, the last file written; both pictures have
        // the same size and colour.
        long original = 0;
        for (String name : new String[] {"sea.png", "hill.png"}) {
            File picture = new File(camera, name);
            Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            // One flat colour, so any pixel of a thumbnail can be checked against it: red 0x33 and
            // blue 0xaa are what the check below compares.
            bitmap.eraseColor(0xff3366aa);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            original = picture.length();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
            // Both pictures share bucket id 7 named Camera, so the gallery shows them as one
            // bucket.
            values.put(MediaStore.Images.Media.BUCKET_ID, 7);
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        FilledMailActivity compose = newLetter();
        // Row 1 of the attach list opens the picture gallery.
        chooseAttachSource(1);
        final Activity gallery = user.top();
        // Taps the first bucket in the bucket grid to open its pictures.
        tapFirstItems(gallery, R.id.grid, 1);
        // The pictures are shown with their thumbnails: the picture's own colour.
        final AdapterView<?> grid = user.waitFor(new Callable<AdapterView<?>>() {
            public AdapterView<?> call() {
                AdapterView<?> grid = (AdapterView<?>) gallery.findViewById(R.id.gallery);
                for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                    // A child not yet shown keeps the wait going.
                    if (!grid.getChildAt(i).isShown()) {
                        return null;
                    }
                    Drawable thumb = ((ImageView) grid.getChildAt(i).findViewById(R.id.gallery_item_image)).getDrawable();
                    Bitmap shown = thumb instanceof BitmapDrawable ? ((BitmapDrawable) thumb).getBitmap() : null;
                    // The centre pixel of the thumbnail; with no bitmap the colour is 0, whose red
                    // differs from 0x33 by 51, more than the tolerance of 8, so the wait goes on.
                    int colour = shown == null ? 0 : shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
                    if (Math.abs(Color.red(colour) - 0x33) > 8 || Math.abs(Color.blue(colour) - 0xaa) > 8) {
                        return null;
                    }
                }
                // Done only when every shown tile has the right colour and there are exactly two
                // tiles, one per picture.
                return grid != null && grid.getChildCount() == 2 ? grid : null;
            }
        });
        // Ticks both pictures, which the next loop checks through each tile's checkable view.
        tapFirstItems(gallery, R.id.gallery, 2);
        for (int i = 0; i < 2; i++) {
            assertTrue(((Checkable) grid.getChildAt(i).findViewById(R.id.checkable)).isChecked());
        }
        // Menu item 1 hands the ticked pictures back to the compose screen.
        shadowOf(gallery).clickMenuItem(1);
        user.settle();
        ((CompoundLetterView) compose.findViewById(R.id.to)).getAutoCompleteTextView().setText("bob@pelraro.test");
        ((EditText) compose.findViewById(R.id.subject)).setText("Photos");
        // Send is tapped here and not through send(), because a size dialog comes up before the
        // screen closes.
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        // Waits until the latest dialog is a showing AlertDialog and takes its list of sizes.
        final ListView sizes = user.waitFor(new Callable<ListView>() {
            public ListView call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                        ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() : null;
            }
        });
        assertEquals(3, sizes.getCount());
        sizes.performItemClick(sizes.getChildAt(0), 0, 0); // small
        // Picking a size sends the letter, which closes the compose screen.
        waitGone(compose);

        MailStore.Message letter = MailServer.get().store().account("bob@pelraro.test").messages(MailStore.INBOX).get(0);
        assertEquals("Photos", letter.subject);
        assertEquals(2, letter.attachments.size());
        for (MailStore.Attachment picture : letter.attachments) {
            // Each attachment must be smaller than the file it came from, which shows it was
            // scaled down.
            assertTrue(picture.name + " " + picture.data.length, picture.data.length < original);
        }
    }

    @Test
    public void feedbackReachesTheFeedbackMailbox() {
        // Feedback is opened from the drawer's feedback row.
        user.click(R.id.feedback_layout);
        FeedbackActivity feedback = user.waitForScreen(FeedbackActivity.class);
        EditText body = (EditText) feedback.findViewById(R.id.mailbox_create_new_body);
        // Sending with nothing typed must leave the feedback screen on top.
        shadowOf(feedback).clickMenuItem(R.id.toolbar_action_send);
        user.settle();
        assertEquals("the app's own check: nothing typed yet", feedback, user.top());
        // Inserted at the start, so whatever text the body already holds stays after it; the check
        // below reads only the start.
        body.getText().insert(0, "Sending photos is slow.");
        send(feedback, null, null);

        MailStore.Message letter = MailServer.get().store().account("feedback@pelraro.test").messages(MailStore.INBOX).get(0);
        // The subject is made by the app, so only its fixed start is checked.
        assertTrue(letter.subject, letter.subject.startsWith("App|Android"));
        assertTrue(letter.text, letter.text.startsWith("Sending photos is slow."));
    }

    // Opens a new letter from the main screen's toolbar and returns the compose screen once it is
    // on top.
    private FilledMailActivity newLetter() {
        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        return user.waitForScreen(FilledMailActivity.class);
    }

    /** Fills the subject and body where given, taps send and waits for the compose screen to close. */
    private void send(Activity compose, String subject, String body) {
        // A null subject or body leaves that field as the screen filled it, as for replies,
        // forwards and drafts.
        if (subject != null) {
            ((EditText) compose.findViewById(R.id.subject)).setText(subject);
        }
        if (body != null) {
            ((EditText) compose.findViewById(R.id.mailbox_create_new_body)).setText(body);
        }
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        waitGone(compose);
    }

    // Waits until the screen is no longer the top one, which is how a send is known to be done.
    private void waitGone(final Activity screen) {
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.top() == screen ? null : true;
            }
        });
    }

    // Opens the row with this subject and waits until the reader shows the same subject, since the
    // letter loads after the screen opens.
    private ReadActivity openLetter(final String subject) {
        openRow(subject);
        final ReadActivity reader = user.waitForScreen(ReadActivity.class);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView shown = (TextView) reader.findViewById(R.id.mailbox_mailmessage_content_theme);
                return shown != null && subject.equals(shown.getText().toString()) ? true : null;
            }
        });
        return reader;
    }

    // Looks only at the list's laid-out children, so the row must be on screen. The tap goes to
    // the row's first child, not the row itself.
    private void openRow(final String subject) {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        View row = user.waitFor(new Callable<View>() {
            public View call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = (TextView) list.getChildAt(i).findViewById(R.id.subject);
                    if (text != null && subject.equals(text.getText().toString())) {
                        return list.getChildAt(i);
                    }
                }
                return null;
            }
        });
        user.tap(((ViewGroup) row).getChildAt(0));
    }

    // Finds the folder list's position whose MailBoxFolder id matches, waiting until the list
    // holds it, then clicks it with no view and the position as id.
    private void openFolder(final long folderId) {
        final ListView folders = (ListView) main.findViewById(R.id.folder_list);
        int position = user.waitFor(new Callable<Integer>() {
            public Integer call() {
                for (int i = 0; i < folders.getCount(); i++) {
                    Object item = folders.getItemAtPosition(i);
                    if (item instanceof ru.pelraro.mailbox.content.folders.MailBoxFolder
                            && ((ru.pelraro.mailbox.content.folders.MailBoxFolder) item).getId() == folderId) {
                        return i;
                    }
                }
                return null;
            }
        });
        folders.performItemClick(null, position, position);
        user.settle();
    }

    /** The reader's reply button, then a row of its chooser: 0 the sender, 1 all, 2 forward. */
    private void reply(ReadActivity reader, int choice) {
        // The first child of the bottom bar is the reply button; its chooser is the latest dialog.
        user.tap(((ViewGroup) reader.findViewById(R.id.bottom_bar)).getChildAt(0));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The child at the same index as the position is clicked, which assumes the list starts at
        // its first row.
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        user.settle();
    }

    /** The compose screen's attach button, then a row of its list: 0 a file, 1 a picture, 2 another app. */
    private void chooseAttachSource(int choice) {
        user.click(R.id.add_attach_btn);
        // The attach list lives in the latest popup window, not in the activity's own views.
        ListView sources = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popup_list);
        sources.performItemClick(sources.getChildAt(choice), choice, choice);
        user.settle();
    }

    // Waits until the browser's list holds an item whose text ends in "/" plus the name, then
    // clicks that item.
    private void tapFile(final Activity browser, final String name) {
        final ListView files = user.waitFor(new Callable<ListView>() {
            public ListView call() {
                ListView list = (ListView) browser.findViewById(R.id.file_list);
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    if (String.valueOf(list.getItemAtPosition(i)).endsWith("/" + name)) {
                        return list;
                    }
                }
                return null;
            }
        });
        for (int i = 0; i < files.getCount(); i++) {
            if (String.valueOf(files.getItemAtPosition(i)).endsWith("/" + name)) {
                // The child index is the position less the first visible position, and the id
                // comes from the adapter, as a real tap would give.
                files.performItemClick(files.getChildAt(i - files.getFirstVisiblePosition()), i, files.getItemIdAtPosition(i));
                user.settle();
                return;
            }
        }
    }

    // Waits until the adapter holds at least count items, then clicks positions 0 to count minus
    // 1, taking child i as position i.
    private void tapFirstItems(final Activity screen, final int gridId, final int count) {
        AdapterView<?> grid = user.waitFor(new Callable<AdapterView<?>>() {
            public AdapterView<?> call() {
                AdapterView<?> view = (AdapterView<?>) screen.findViewById(gridId);
                return view != null && view.getCount() >= count ? view : null;
            }
        });
        for (int i = 0; i < count; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        user.settle();
    }

    /** Types as a soft keyboard does: one committed character after another. */
    private static void type(EditText field, String text) {
        // The field's own input connection, as a keyboard gets it; a new cursor position of 1 puts
        // the cursor after each committed character.
        android.view.inputmethod.InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        for (char c : text.toCharArray()) {
            connection.commitText(String.valueOf(c), 1);
        }
    }

    // Creates the parent folders first, then writes the text as UTF-8, replacing any file already
    // there.
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    // The subjects of one account's folder on the stub server, in the store's order.
    private static List<String> subjects(String login, long folder) {
        List<String> subjects = new ArrayList<String>();
        for (MailStore.Message message : MailServer.get().store().account(login).messages(folder)) {
            subjects.add(message.subject);
        }
        return subjects;
    }

    // The attachment names in order, so a list's toString can be compared with a string such as
    // "[plan.txt]".
    private static List<String> names(List<MailStore.Attachment> attachments) {
        List<String> names = new ArrayList<String>();
        for (MailStore.Attachment attachment : attachments) {
            names.add(attachment.name);
        }
        return names;
    }

    /** The device's media store, which Robolectric lacks: the pictures and videos on storage, a table each. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * In-memory database created in onCreate; both tables live in it.
         */
        private SQLiteDatabase db;

        /**
         * Registers a new instance under the media store authority. attachInfo runs onCreate, so
         * the tables exist before any query reaches it.
         */
        static void register() {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            info.exported = true;
            DeviceMediaStore store = new DeviceMediaStore();
            store.attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(info.authority, store);
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                // The same columns for images and video; orientation defaults to 0 when an insert
                // leaves it out.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, datetaken INTEGER, date_modified INTEGER, mime_type TEXT,"
                        + " orientation INTEGER DEFAULT 0)");
            }
            return true;
        }

        /** external/images/media[/id] and external/video/media[/id]; null for what it does not keep (thumbnails). */
        private static String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.size() >= 3 && "media".equals(path.get(2)) && Arrays.asList("images", "video").contains(path.get(1))
                    ? path.get(1) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String table = table(uri);
            if (table == null) {
                // For paths it does not keep it answers with an empty cursor holding the asked
                // columns, or just _id when none are asked for.
                return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            }
            if (uri.getPathSegments().size() > 3) {
                // A path with an id narrows the query to that row. Example: .../images/media/5
                // with selection "a=1" becomes "_id = 5 AND (a=1)".
                selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the collection URI, so the result points at the
            // inserted picture.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        /** A picture's type, which lets the system's thumbnail loader open it. */
        @Override
        public String getType(Uri uri) {
            // Only a single image row is typed; collections and video rows give null.
            return "images".equals(table(uri)) && uri.getPathSegments().size() > 3 ? "image/*" : null;
        }

        /** A picture's own file: the thumbnail that the system's loader asks for is the picture, scaled down. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reads the row's _data path; a URI with no row throws FileNotFoundException.
            try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!row.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Rows are never changed; the count 0 says so.
            return 0;
        }
    }
}
