/*
 * Abstract base that the gallery fragments extend to share their setup: the GalleryParams they
 * were opened with, the placeholder and background drawables, and the spacing and thumbnail size
 * passed in through the setters. The drawables are created in onAttach, so they are null until the
 * fragment is attached, and a subclass must not read them before then. onFoldersReady and
 * toggleAll do nothing here; a subclass overrides the ones it needs.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import java.io.Serializable;

/**
 * Base of the gallery screens: what the gallery was opened for, and what a thumbnail shows while
 * it has no image.
 */
public abstract class GalleryBaseFragment extends Fragment {

    private static final int PLACEHOLDER_COLOR = 0xFFCCCCCC;

    /**
     * Never assigned in this class; a subclass fills it. Because GalleryParams is Serializable, it
     * can travel in a Bundle.
     */
    protected GalleryParams galleryParams;
    protected Drawable placeholder;
    protected Drawable imagePlaceholder;
    protected Drawable videoPlaceholder;
    protected Drawable imageBackground;
    protected Drawable videoBackground;

    /**
     * Pixels between thumbnails and thumbnail size from the theme; -1 when the theme sets none.
     */
    protected int spacing = -1;
    protected int thumbnailSize = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Three separate ColorDrawable objects of one colour are made, so bounds or alpha set on
        // one for a view never change another.
        placeholder = new ColorDrawable(PLACEHOLDER_COLOR);
        imageBackground = new ColorDrawable(PLACEHOLDER_COLOR);
        videoBackground = new ColorDrawable(PLACEHOLDER_COLOR);
        imagePlaceholder = activity.getResources().getDrawable(R.drawable.ic_attach_image);
        videoPlaceholder = activity.getResources().getDrawable(R.drawable.ic_attach_movie);
    }

    /**
     * Stored as given with no check; the -1 default stays until a caller sets a value.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    /**
     * Called once the media folders have been read.
     */
    public void onFoldersReady() {
    }

    /**
     * Selects every item shown, or clears them all when all are selected already.
     */
    public void toggleAll() {
    }

    /**
     * What to show and whether several items may be picked.
     */
    public static class GalleryParams implements Serializable {

        private final boolean allowSelection;
        private final boolean includeImages;
        private final boolean includeVideos;

        /**
         * All three flags are final, so a GalleryParams never changes after it is built; for
         * example, (false, true, false) shows images only and allows no multiple pick.
         */
        public GalleryParams(boolean allowSelection, boolean includeImages, boolean includeVideos) {
            this.allowSelection = allowSelection;
            this.includeImages = includeImages;
            this.includeVideos = includeVideos;
        }

        public boolean allowSelection() {
            return allowSelection;
        }

        public boolean includeImages() {
            return includeImages;
        }

        public boolean includeVideos() {
            return includeVideos;
        }
    }
}
