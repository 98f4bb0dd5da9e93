/*
 * Creates a Work folder holding an Old folder and a plan.txt file on external storage. It then
 * signs in and opens the attachment file browser. The test waits for Work as the first listed row,
 * taps it and waits for Old as the first row inside it. The polling helper answers null until the
 * list exists and its first row shows the expected folder name.
 */
package ru.pelraro.filemanager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.MailFileBrowserActivity;

/**
 * The file browser that picks attachments lists folders by name and opens one that holds another folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class FileBrowserFoldersTest {

    @Test
    public void aFolderWithASubfolderOpens() throws Exception {
        File work = new File(Environment.getExternalStorageDirectory(), "Work");
        // mkdirs returns false when the folders already exist, so the test fails fast on leftover
        // storage instead of running against it.
        assertTrue(new File(work, "Old").mkdirs());
        // Work also gets a plain file, so Old is expected as the first row even though Work holds
        // a file next to it.
        new FileOutputStream(new File(work, "plan.txt")).close();
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        Activity browser = user.open(new Intent(RuntimeEnvironment.getApplication(), MailFileBrowserActivity.class));

        showsFolder(user, browser, "Work");
        // Row 0 is tapped because the wait above made sure that row is Work.
        user.tapRow(R.id.file_list, 0);
        showsFolder(user, browser, "Old");
    }

    /** Waits for the first row of the list on screen to be the folder of this name. */
    private static void showsFolder(UserFlow user, final Activity browser, final String folder) {
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) browser.findViewById(R.id.file_list);
                // A list that is missing or still empty gives null, so the wait goes on rather
                // than failing while the screen is loading.
                TextView name = list == null || list.getChildCount() == 0 ? null
                        : (TextView) list.getChildAt(0).findViewById(R.id.folder_name);
                return name != null && folder.equals(name.getText().toString()) ? true : null;
            }
        });
    }
}
