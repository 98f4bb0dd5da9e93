/*
 * Signs a user in, then opens the compose screen with the intents other apps send: shared text,
 * mailto links, an address given as one string, a file, another app's content URI and several
 * files. Each case goes through shown, which opens the screen, reads it with describe and closes
 * it again. The last case opens with two files, fills in the address and subject and taps send. It
 * then waits until the compose screen is no longer on top and checks that the stub mail server's
 * inbox holds the letter with both attachments. OtherAppFiles is a content provider registered
 * with Robolectric's resolver whose rows name a path in another app's private storage. The looper
 * runs in Robolectric's paused mode.
 */
package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.my.mail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;

/**
 * Another app shares into the signed-in app, as Android delivers it through the manifest: text, files and mailto
 * links open the compose screen filled with what was shared, and the letter goes out with it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class SharingActivityTest {

    // One UserFlow serves the whole test, so the sign-in at the start carries over to every screen
    // opened after it.
    private final UserFlow user = new UserFlow();

    @Before
    public void deviceStorage() {
        // External storage must report mounted before the Download files below can be written and
        // shared.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void sharedTextFilesAndMailtoLinksFillTheLetter() throws Exception {
        user.signIn("alice@pelraro.test", "alice-pass");

        // The subject extra fills the subject and the text extra fills the body; the text is a
        // link but stays plain body text, with no tiles.
        assertEquals("to=[] cc=[] subject=A good read body=http://news.example/story tiles=0", shown(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "A good read").putExtra(Intent.EXTRA_TEXT, "http://news.example/story")));
        // The mailto query gives cc and subject, and the body "See%20you" is percent-decoded to
        // "See you".
        assertEquals("to=[bob@pelraro.test] cc=[dan@pelraro.test] subject=Plans body=See you tiles=0", shown(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:bob@pelraro.test?cc=dan@pelraro.test&subject=Plans&body=See%20you"))));
        // A mailto link with only an address leaves subject and body empty.
        assertEquals("to=[carol@pelraro.test] cc=[] subject= body= tiles=0", shown(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:carol@pelraro.test"))));
        // An app that gives the address as one string rather than an array.
        assertEquals("to=[bob@pelraro.test] cc=[] subject= body= tiles=0", shown(new Intent(Intent.ACTION_SEND)
                .setType("plain/text").putExtra(Intent.EXTRA_EMAIL, "bob@pelraro.test")));
        // Both shared files sit in a Download folder under the external storage root.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        File notes = write(new File(download, "notes.txt"), "Buy milk.\n");
        File plan = write(new File(download, "plan.txt"), "Step one.\n");
        // One file URI gives one attachment tile and leaves every text field empty.
        assertEquals("to=[] cc=[] subject= body= tiles=1", shown(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))));
        // Another app's file, whose row names a path in that app's own storage.
        assertEquals("to=[] cc=[] subject= body= tiles=1", shown(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, OtherAppFiles.register())));

        // putParcelableArrayListExtra takes an ArrayList, hence the copy of the list.
        ArrayList<Uri> files = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(notes), Uri.fromFile(plan)));
        // final so the Callable below can compare against this activity.
        final Activity letter = user.open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        assertEquals("to=[] cc=[] subject= body= tiles=2", describe(letter));
        ((CompoundLetterView) letter.findViewById(R.id.to)).getAutoCompleteTextView().setText("bob@pelraro.test");
        ((EditText) letter.findViewById(R.id.subject)).setText("Two files");
        // Sends through the toolbar's send action, the same path as a user tap.
        shadowOf(letter).clickMenuItem(R.id.toolbar_action_send);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // null while the compose screen is still the top activity, true once another
                // screen is on top.
                return user.top() == letter ? null : true;
            }
        });
        // get(0) throws if nothing reached the recipient's inbox, so a send that never arrived
        // fails here.
        MailStore.Message sent = MailServer.get().store().account("bob@pelraro.test").messages(MailStore.INBOX).get(0);
        assertEquals("Two files", sent.subject);
        assertEquals(2, sent.attachments.size());
    }

    /** Another app's files: a row names a path in that app's own storage, which this app cannot reach. */
    public static class OtherAppFiles extends ContentProvider {
        /**
         * attachInfo hands the provider its authority and calls onCreate, and
         * registerProviderInternal makes resolver queries on that authority reach this instance;
         * the returned URI names its one document.
         */
        static Uri register() {
            ProviderInfo info = new ProviderInfo();
            info.authority = "other.app.files";
            info.exported = true;
            OtherAppFiles files = new OtherAppFiles();
            files.attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(info.authority, files);
            return Uri.parse("content://other.app.files/report");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow whatever projection the caller asks for: _data gets a path in another
            // app's private storage, the size column gets 12 and any other column gets the file
            // name, so the projection {_display_name, _size} gives the row {"report.txt", 12}.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? "/data/data/other.app/files/report.txt"
                        : OpenableColumns.SIZE.equals(projection[i]) ? (Object) 12 : "report.txt";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Matches the text/plain type of the intent that shares this URI.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing writes through this provider: insert gives no URI, and delete and update
            // report zero rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** What the compose screen that the intent opens shows; the screen is then closed. */
    private String shown(Intent intent) {
        Activity letter = user.open(intent);
        // String.valueOf keeps the message readable when no activity was opened and letter is
        // null.
        assertTrue(String.valueOf(letter), letter instanceof SharingActivity);
        String shown = describe(letter);
        // finish and settle close this screen before the next case opens its own.
        letter.finish();
        user.settle();
        return shown;
    }

    private static String describe(Activity compose) {
        // tiles is -1 when the gallery or its adapter is missing, which tells "no gallery" apart
        // from zero attachments.
        RecyclerView tiles = (RecyclerView) compose.findViewById(R.id.attachments_gallery);
        // Only the first line of the body is kept, so anything the screen adds below it does not
        // change the expected strings.
        return "to=" + ((CompoundLetterView) compose.findViewById(R.id.to)).getEmails()
                + " cc=" + ((CompoundLetterView) compose.findViewById(R.id.copy)).getEmails()
                + " subject=" + ((EditText) compose.findViewById(R.id.subject)).getText()
                + " body=" + ((EditText) compose.findViewById(R.id.mailbox_create_new_body)).getText().toString().split("\n")[0]
                + " tiles=" + (tiles == null || tiles.getAdapter() == null ? -1 : tiles.getAdapter().getItemCount());
    }

    private static File write(File file, String text) throws Exception {
        // Creates the Download folder if needed; the stream is closed by try-with-resources even
        // when the write fails.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
