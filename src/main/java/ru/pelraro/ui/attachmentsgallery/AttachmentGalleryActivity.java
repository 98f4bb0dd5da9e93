/*
 * Full-screen attachment gallery. onCreate reads the holder list from the visible_attachments
 * extra, hands it to an AttachPagerAdapter and opens at the start page; on a fresh start only, it
 * animates the pager out of the thumbnail's rectangle. Each time a page is selected, and once for
 * the first page after layout, load asks DataManager through the activity's accessor to fetch that
 * attachment. When the command completes, showText reads the fetched file and, for a text type,
 * puts its content into the page's TextView. The adapter and the page listener share one list, so
 * a position names the same attachment everywhere.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.models.FileTypeDetector;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Shows the attachments of a mail full screen, one per page, starting at the one tapped. The
 * page grows out of the tapped thumbnail's place on the screen it was opened from. The file of the
 * page shown is brought to the device's storage (the reader checks its free space before it opens
 * the gallery) and kept in the downloads folder; a text file's page shows its text.
 */
public class AttachmentGalleryActivity extends BaseMailActivity {

    /**
     * Milliseconds the open animation takes to go from thumbnail size to full size.
     */
    private static final long OPEN_DURATION = 250;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unchecked")
        List<AttachPagerAdapter.AttachHolder> attachments = (List<AttachPagerAdapter.AttachHolder>)
                getIntent().getSerializableExtra("visible_attachments");
        // A missing extra gives an empty gallery; with no pages, nothing below is animated or
        // loaded.
        if (attachments == null) {
            attachments = new ArrayList<AttachPagerAdapter.AttachHolder>();
        }
        setTitle(getIntent().getStringExtra("from"));
        viewPager = new ViewPager(this);
        // A fixed id lets the framework save and restore the pager's state, such as the current
        // page, when the activity is recreated.
        viewPager.setId(android.R.id.list);
        viewPager.setAdapter(new AttachPagerAdapter(attachments));
        setContentView(viewPager);
        int start = 0;
        // There is no break, so the last holder marked as start wins; if none is marked, start
        // stays 0.
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).isStart()) {
                start = i;
            }
        }
        // This runs before the listener is attached, so the jump does not trigger load; the first
        // page is loaded by the post below instead.
        viewPager.setCurrentItem(start);
        // Only on a fresh start, because after recreation the pager must not grow out of the
        // thumbnail again. start < size is false only for an empty list.
        if (savedInstanceState == null && start < attachments.size()) {
            animateOpen(attachments.get(start).getPreview());
        }
        // A final copy, since the anonymous listener below can only capture final locals.
        final List<AttachPagerAdapter.AttachHolder> pages = attachments;
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs on every selection, so going back to a page starts another fetch for it.
                load(pages.get(position).getAttach());
            }
        });
        if (start < attachments.size()) {
            final AttachInformation first = attachments.get(start).getAttach();
            // After the first layout, which builds the pages.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    load(first);
                }
            });
        }
    }

    /**
     * DataManager.loadAttach downloads the file and saves a copy in the downloads folder.
     */
    private void load(final AttachInformation attach) {
        // Read from the intent on every call, so every page uses the mail id and sender that
        // opened the gallery.
        final String mailId = getIntent().getStringExtra("mail_id");
        final String from = getIntent().getStringExtra("from");
        final String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        final DataManager dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        getAccessor().access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // loadAttach gets the holder that the accessor passes in, so the request runs
                // inside that access.
                dataManager.loadAttach(holder, attach, mailId, from, downloads, null, new RequestArbitor.CompletionListener() {
                    @Override
                    public void onCommandComplete(AbstractCommand command) {
                        // The file is looked up again from the current profile's login, the
                        // sender, the mail id, the file name and attach.hashCode(), not taken from
                        // the command.
                        showText(attach, AttachmentHelper.getAttachPrefetchedFile(AttachmentGalleryActivity.this,
                                dataManager.getMailboxContext().getProfile().getLogin(), from, mailId,
                                attach.getFullName(), attach.hashCode()));
                    }
                });
            }
        });
    }

    private void showText(AttachInformation attach, File file) {
        // Finds the page by the tag set in the adapter. It is null for an image page, which has no
        // such tag, and for a page the pager has already destroyed.
        TextView page = (TextView) viewPager.findViewWithTag(attach);
        // Returns early for a missing page, a missing file, or an extension not judged to be text,
        // so those pages keep what the adapter put there.
        if (page == null || file == null || !file.exists() || !FileTypeDetector.isTextFile(AttachmentHelper.getExtension(attach))) {
            return;
        }
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            // The whole file is read into one array sized by its length and decoded as UTF-8; the
            // result replaces the file name the page showed until now.
            byte[] text = new byte[(int) in.length()];
            in.readFully(text);
            in.close();
            page.setText(new String(text, "UTF-8"));
        } catch (IOException e) {
            // The page keeps the file's name.
        }
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {
        // Without access to the folder the attachments can't be loaded, so the gallery closes.
        finish();
    }

    /**
     * Scales the pager from the thumbnail's rectangle (window coordinates) to its own.
     */
    private void animateOpen(final PreviewInfo preview) {
        if (preview == null) {
            return;
        }
        viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on its first call, so the animation is set up only once, on the first
                // frame after layout.
                viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] location = new int[2];
                viewPager.getLocationInWindow(location);
                // With no size the scale would divide by zero, so the pager draws at full size
                // with no animation.
                if (viewPager.getWidth() == 0 || viewPager.getHeight() == 0) {
                    return true;
                }
                View page = viewPager;
                // The pivot sits at the top-left corner, so scale and translation together place
                // the pager exactly over the thumbnail's rectangle.
                page.setPivotX(0);
                page.setPivotY(0);
                // For example, a 270 by 480 thumbnail at window position (100, 300), over a 1080
                // by 1920 pager at (0, 0), starts at scale 0.25 in both directions with a shift of
                // (100, 300), then animates to scale 1 and no shift.
                page.setScaleX((float) preview.imageWidth / viewPager.getWidth());
                page.setScaleY((float) preview.imageHeight / viewPager.getHeight());
                page.setTranslationX(preview.imageLeft - location[0]);
                page.setTranslationY(preview.imageTop - location[1]);
                page.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(OPEN_DURATION).start();
                // Returning true lets this frame draw, already at the thumbnail's size.
                return true;
            }
        });
    }

    /**
     * Where a thumbnail was: the image's rectangle in window coordinates, and the visible part of
     * its icon.
     */
    public static class PreviewInfo implements Serializable {
        /**
         * Public fields, filled by the screen that opens the gallery and sent serialized inside
         * each holder.
         */
        public int imageLeft;
        public int imageTop;
        public int imageWidth;
        public int imageHeight;
        public int iconLeft;
        public int iconTop;
        public int iconWidth;
        public int iconHeight;
    }
}
