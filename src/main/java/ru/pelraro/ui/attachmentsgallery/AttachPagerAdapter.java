/*
 * Pager adapter that builds each page on demand from a list of AttachHolder. An attachment with a
 * thumbnail gets a full-page ImageView, which ThumbnailGenerator fills later. Any other attachment
 * gets a scrollable TextView tagged with its AttachInformation, and the gallery activity later
 * finds that view by its tag to replace the name with the file's text. Each page is the view
 * itself, so destroyItem removes it and isViewFromObject compares by identity.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.ThumbnailGenerator;
import ru.pelraro.util.bitmapfun.upgrade.BaseBitmapDownloadedCallback;

/**
 * One page per attachment, showing its preview image as large as the page, or the file's text.
 */
public class AttachPagerAdapter extends PagerAdapter {

    /**
     * The gallery reads this same list in its page-change listener, so a position names the same
     * attachment in both places.
     */
    private final List<AttachHolder> attachments;

    public AttachPagerAdapter(List<AttachHolder> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AttachInformation attach = attachments.get(position).getAttach();
        if (!attach.hasThumbnail(container.getContext())) {
            // A file without a picture: its name, and its text once the gallery has loaded it.
            TextView textView = new TextView(container.getContext());
            textView.setText(attach.getFullName());
            // The tag is how the gallery finds this page later with findViewWithTag to put the
            // file's text into it.
            textView.setTag(attach);
            ScrollView page = new ScrollView(container.getContext());
            page.addView(textView);
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return page;
        }
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Before the first layout the container reports 0, so the screen size is used instead. For
        // example, a pager not yet measured on a 1080 by 1920 screen asks for a 1080 by 1920
        // image.
        int width = container.getWidth() > 0 ? container.getWidth() : container.getResources().getDisplayMetrics().widthPixels;
        int height = container.getHeight() > 0 ? container.getHeight() : container.getResources().getDisplayMetrics().heightPixels;
        // The callback puts the bitmap into imageView when it arrives, so the page is returned
        // empty and filled later.
        ThumbnailGenerator.showThumbnail(attachments.get(position).getAttach(),
                new BaseBitmapDownloadedCallback(imageView), container.getContext(), width, height);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned, so removing it undoes exactly what
        // instantiateItem added.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the whole test.
        return view == object;
    }

    /**
     * An attachment, where its thumbnail was on the screen it was opened from, and whether it is
     * the one that was tapped.
     */
    public static class AttachHolder implements Serializable {

        /**
         * Holders travel in the gallery's intent inside a serialized list, so every field's type
         * must itself be serializable for the extra to be written.
         */
        private final AttachInformation attach;
        private final AttachmentGalleryActivity.PreviewInfo preview;
        /**
         * When more than one holder has this set, the gallery opens at the last of them; when none
         * has it, the gallery opens at the first page.
         */
        private final boolean start;

        public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo preview, boolean start) {
            this.attach = attach;
            this.preview = preview;
            this.start = start;
        }

        public AttachInformation getAttach() {
            return attach;
        }

        public AttachmentGalleryActivity.PreviewInfo getPreview() {
            return preview;
        }

        public boolean isStart() {
            return start;
        }
    }
}
