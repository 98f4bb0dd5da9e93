/*
 * Checks a received letter's attachments through the real screens, with Robolectric's looper
 * paused and native graphics so bitmaps hold real pixels that can be read back. After marking
 * storage as mounted with free space, it signs in, finds the "Quarterly report" row in the list,
 * opens it, and waits for exactly two attachment tiles. The second tile must show the chart
 * picture and the first opens the gallery, whose page text is compared exactly and whose saved
 * copy in the public downloads folder must be as long as that text. Every step that depends on
 * loading waits through UserFlow rather than asserting at once.
 */
package ru.pelraro.ui.attachmentsgallery;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A received letter's attachments: the picture's tile shows the picture, a tap on a tile in the reader opens the
 * gallery at that file, whose page shows the file's text, and the file is kept in the device's downloads folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class AttachmentGalleryActivityTest {

    @Test
    public void textAttachmentShowsItsTextAndIsSaved() {
        // The device's storage: mounted, with room (the reader checks both before it opens the gallery).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 total, free and available blocks for the external cache directory, so a
        // free-space check on it does not see an empty volume.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1000, 1000, 1000);
        final UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Rows are matched by subject text rather than position, so the letter is found wherever
        // it sits in the list.
        View row = user.waitFor(new Callable<View>() {
            public View call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.subject);
                    if (subject != null && "Quarterly report".equals(subject.getText().toString())) {
                        return list.getChildAt(i);
                    }
                }
                return null;
            }
        });
        user.tap(((ViewGroup) row).getChildAt(0));
        final RecyclerView tiles = user.waitFor(new Callable<RecyclerView>() {
            public RecyclerView call() {
                RecyclerView view = (RecyclerView) user.top().findViewById(R.id.attachments_gallery);
                // Waits until the attachments list exists on the top screen and has exactly two
                // children; tile 0 is the text file and tile 1 the picture in the steps below.
                return view != null && view.getChildCount() == 2 ? view : null;
            }
        });
        // The picture's tile shows the picture (the chart is one steel-blue area).
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Drawable shown = ((ImageView) tiles.getChildAt(1).findViewById(R.id.attachment_thumbnail)).getDrawable();
                Bitmap chart = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
                // getPixel returns an ARGB int, so the compared value includes full alpha; only
                // the centre pixel is sampled, so the thumbnail's edges don't matter.
                return chart != null && chart.getPixel(chart.getWidth() / 2, chart.getHeight() / 2) == 0xff4682b4 ? true : null;
            }
        });
        tiles.getChildAt(0).performClick();
        final AttachmentGalleryActivity gallery = user.waitForScreen(AttachmentGalleryActivity.class);

        TextView page = user.waitFor(new Callable<TextView>() {
            public TextView call() {
                // Searches the whole window from the decor view, as the page's text view has no id
                // used here.
                return find(gallery.getWindow().getDecorView(), "Quarter 4");
            }
        });
        assertEquals("Quarter 4\nIncome: 120\nCosts: 80\nProfit: 40\n", page.getText().toString());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        // File.length counts bytes and getText().length counts chars; they agree because the text
        // is ASCII, 10 + 12 + 10 + 11 = 43, so the saved file must be exactly 43 bytes.
        assertEquals(page.getText().length(), saved.length());
    }

    // Depth-first search for the first text view whose text starts with the given prefix; returns
    // null when none does, which keeps the caller's wait going.
    private static TextView find(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
