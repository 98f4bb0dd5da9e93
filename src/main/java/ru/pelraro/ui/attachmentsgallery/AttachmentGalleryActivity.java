package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ui.AnalyticActivity;

/**
 * Shows the attachments of a mail full screen, one per page, starting at the one tapped. The
 * page grows out of the tapped thumbnail's place on the screen it was opened from.
 */
public class AttachmentGalleryActivity extends AnalyticActivity {

    private static final long OPEN_DURATION = 250;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unchecked")
        List<AttachPagerAdapter.AttachHolder> attachments = (List<AttachPagerAdapter.AttachHolder>)
                getIntent().getSerializableExtra("visible_attachments");
        if (attachments == null) {
            attachments = new ArrayList<AttachPagerAdapter.AttachHolder>();
        }
        setTitle(getIntent().getStringExtra("from"));
        viewPager = new ViewPager(this);
        viewPager.setId(android.R.id.list);
        viewPager.setAdapter(new AttachPagerAdapter(attachments));
        setContentView(viewPager);
        int start = 0;
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).isStart()) {
                start = i;
            }
        }
        viewPager.setCurrentItem(start);
        if (savedInstanceState == null && start < attachments.size()) {
            animateOpen(attachments.get(start).getPreview());
        }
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
                viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] location = new int[2];
                viewPager.getLocationInWindow(location);
                if (viewPager.getWidth() == 0 || viewPager.getHeight() == 0) {
                    return true;
                }
                View page = viewPager;
                page.setPivotX(0);
                page.setPivotY(0);
                page.setScaleX((float) preview.imageWidth / viewPager.getWidth());
                page.setScaleY((float) preview.imageHeight / viewPager.getHeight());
                page.setTranslationX(preview.imageLeft - location[0]);
                page.setTranslationY(preview.imageTop - location[1]);
                page.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(OPEN_DURATION).start();
                return true;
            }
        });
    }

    /**
     * Where a thumbnail was: the image's rectangle in window coordinates, and the visible part of
     * its icon.
     */
    public static class PreviewInfo implements Serializable {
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
