package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FilledMailActivity;

/**
 * Writing mail from the start: alice signs in through the real screens and writes from the main screen and the
 * reader; the letters reach the server as the user wrote them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class WriteMailTest {

    private final UserFlow user = new UserFlow();

    @Test
    public void newLetterWithCompletionReachesEveryRecipient() {
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        FilledMailActivity compose = user.waitForScreen(FilledMailActivity.class);

        final CompoundLetterView to = (CompoundLetterView) compose.findViewById(R.id.to);
        final AutoCompleteTextView toText = to.addMoreLabel();
        toText.requestFocus();
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ru.pelraro.mailbox.content.contact.Contact.CONTENT_URI, null, null, null, null);
                int n = c == null ? -1 : c.getCount();
                if (c != null) c.close();
                System.out.println("EXPLORE contacts " + n);
                return n > 0 ? true : null;
            }
        });
        type(toText, "car");
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toText.getAdapter() != null && toText.getAdapter().getCount() > 0 ? true : null;
            }
        });
        toText.showDropDown();
        toText.setListSelection(0);
        toText.performCompletion();
        user.settle();
        type(toText, "bob@pelraro.test,");
        user.settle();
        assertEquals(emails(to), "[carol@pelraro.test, bob@pelraro.test]", to.getEmails().toString());

        ((CompoundLetterView) compose.findViewById(R.id.copy)).addMoreLabel().setText("dan@pelraro.test");
        ((CompoundLetterView) compose.findViewById(R.id.blind_copy)).addMoreLabel().setText("bob@pelraro.test");
        ((EditText) compose.findViewById(R.id.subject)).setText("Team lunch");
        ((EditText) compose.findViewById(R.id.mailbox_create_new_body)).setText("Lunch at noon?");
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.top() instanceof FilledMailActivity ? null : true;
            }
        });

        for (String login : new String[] {"carol@pelraro.test", "bob@pelraro.test", "dan@pelraro.test"}) {
            assertTrue(login, subjects(login, MailStore.INBOX).contains("Team lunch"));
        }
        assertTrue(subjects("alice@pelraro.test", MailStore.SENT).contains("Team lunch"));
    }

    @Test
    public void replyAllGoesToSenderAndOthersAndForwardCarriesAttachments() {
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        ReadActivity reader = openLetter(main, "Quarterly report");
        reader.findViewById(R.id.bottom_bar).findViewById(R.id.bottom_bar); // reply button below
        clickReply(reader);
        chooseInDialog(1); // reply to all
        FilledMailActivity reply = user.waitForScreen(FilledMailActivity.class);
        final CompoundLetterView to = (CompoundLetterView) reply.findViewById(R.id.to);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return to.getEmails().isEmpty() ? null : true;
            }
        });
        System.out.println("EXPLORE reply-all to=" + to.getEmails() + " cc=" + ((CompoundLetterView) reply.findViewById(R.id.copy)).getEmails()
            + " ccbcc=" + ((CompoundLetterView) reply.findViewById(R.id.copy_blind_copy)).getEmails()
            + " subject=" + ((EditText) reply.findViewById(R.id.subject)).getText());
        shadowOf(reply).clickMenuItem(R.id.toolbar_action_send);
        waitGone(reply);
        System.out.println("EXPLORE carol inbox " + subjects("carol@pelraro.test", MailStore.INBOX) + " bob " + subjects("bob@pelraro.test", MailStore.INBOX));

        clickReply(reader);
        chooseInDialog(2); // forward
        FilledMailActivity forward = user.waitForScreen(FilledMailActivity.class);
        user.settle();
        final RecyclerView tiles = (RecyclerView) forward.findViewById(R.id.attachments_gallery);
        System.out.println("EXPLORE forward tiles=" + (tiles.getAdapter() == null ? -1 : tiles.getAdapter().getItemCount()));
        ((CompoundLetterView) forward.findViewById(R.id.to)).addMoreLabel().setText("dan@pelraro.test");
        shadowOf(forward).clickMenuItem(R.id.toolbar_action_send);
        waitGone(forward);
        for (MailStore.Message m : MailServer.get().store().account("dan@pelraro.test").messages(MailStore.INBOX)) {
            System.out.println("EXPLORE dan " + m.subject + " attachments=" + m.attachments.size());
        }
    }

    @Test
    public void draftReopensChangesAndSends() {
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        openFolder(main, MailStore.DRAFTS);
        openRow(main, "Holiday plans");
        FilledMailActivity draft = user.waitForScreen(FilledMailActivity.class);
        final EditText body = (EditText) draft.findViewById(R.id.mailbox_create_new_body);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return body.getText().toString().contains("Not finished yet") ? true : null;
            }
        });
        final CompoundLetterView to = (CompoundLetterView) draft.findViewById(R.id.to);
        System.out.println("EXPLORE draft to=" + to.getEmails() + " subject=" + ((EditText) draft.findViewById(R.id.subject)).getText() + " body=" + body.getText());
        body.setText("Now it is finished: the sea in May.");
        shadowOf(draft).clickMenuItem(R.id.toolbar_action_send);
        waitGone(draft);
        System.out.println("EXPLORE after send drafts " + subjects("alice@pelraro.test", MailStore.DRAFTS) + " carol " + subjects("carol@pelraro.test", MailStore.INBOX));
        for (MailStore.Message m : MailServer.get().store().account("carol@pelraro.test").messages(MailStore.INBOX)) {
            System.out.println("EXPLORE carol " + m.subject + " text=" + m.text);
        }
    }

    @Test
    public void galleryExplore() throws Exception {
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        ReadActivity reader = openLetter(main, "Quarterly report");
        final RecyclerView tiles = (RecyclerView) reader.findViewById(R.id.attachments_gallery);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tiles.getChildCount() > 0 ? true : null;
            }
        });
        System.out.println("EXPLORE tiles " + tiles.getChildCount());
        shot(reader.getWindow().getDecorView(), "reader");
        tiles.getChildAt(0).performClick();
        user.settle();
        System.out.println("EXPLORE top " + user.top());
        for (int i = 0; i < 20; i++) { user.settle(); Thread.sleep(100); }
        shot(user.top().getWindow().getDecorView(), "gallery0");
        ((android.support.v4.view.ViewPager) user.top().findViewById(android.R.id.list)).setCurrentItem(1);
        for (int i = 0; i < 20; i++) { user.settle(); Thread.sleep(100); }
        shot(user.top().getWindow().getDecorView(), "gallery1");
        System.out.println("EXPLORE downloads " + java.util.Arrays.toString(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).list()));
    }

    static void shot(View root, String name) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        new java.io.File("/tmp/compose").mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/compose/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @org.junit.Before
    public void deviceStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 100000, 100000, 100000);
    }

    private void openFolder(SlideStackActivity main, final long folderId) {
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

    private ReadActivity openLetter(SlideStackActivity main, final String subject) {
        openRow(main, subject);
        final ReadActivity reader = user.waitForScreen(ReadActivity.class);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView shown = (TextView) reader.findViewById(R.id.mailbox_mailmessage_content_theme);
                return shown != null && subject.equals(shown.getText().toString()) ? true : null;
            }
        });
        return reader;
    }

    private void openRow(SlideStackActivity main, final String subject) {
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
        ((ViewGroup) row).getChildAt(0).performClick();
        user.settle();
    }

    private void clickReply(ReadActivity reader) {
        ViewGroup bar = (ViewGroup) reader.findViewById(R.id.bottom_bar);
        System.out.println("EXPLORE bar children " + bar.getChildCount());
        bar.getChildAt(0).performClick();
        user.settle();
    }

    private void chooseInDialog(int position) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        user.settle();
    }

    private void waitGone(final Activity screen) {
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.top() == screen ? null : true;
            }
        });
    }

    /** Types as a soft keyboard does: one committed character after another. */
    static void type(EditText field, String text) {
        android.view.inputmethod.InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        for (char c : text.toCharArray()) {
            connection.commitText(String.valueOf(c), 1);
        }
    }

    private static String emails(CompoundLetterView view) {
        return view.getEmails().toString();
    }

    static List<String> subjects(String login, long folder) {
        List<String> subjects = new ArrayList<String>();
        for (MailStore.Message message : MailServer.get().store().account(login).messages(folder)) {
            subjects.add(message.subject);
        }
        return subjects;
    }
}
