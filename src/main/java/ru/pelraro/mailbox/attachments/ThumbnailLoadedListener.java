/*
 * Receives a loaded thumbnail bitmap and applies it to an attachment row: it sets the image,
 * clears the icon, hides the link icon, shows the frame and resizes the row's container to fit.
 * The view holder is held weakly, so if it is gone when the load finishes the result is dropped.
 * Width limits and the fixed height come from dimension resources read once in the constructor.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.fragments.adapter.AttachmentViewBinder;
import ru.pelraro.util.bitmapfun.upgrade.BaseBitmapDownloadedCallback;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ThumbnailLoadedListener")
public class ThumbnailLoadedListener extends BaseBitmapDownloadedCallback {
    private static final Log LOG = Log.forClass(ThumbnailLoadedListener.class);
    private final int mMinWidth;
    private final int mMaxWidth;
    private final int mHeight;
    /**
     * A WeakReference, so a pending load does not by itself keep the holder alive.
     */
    private final WeakReference<AttachmentViewBinder.AttachViewHolder> mHolderRef;

    public ThumbnailLoadedListener(Context context, AttachmentViewBinder.AttachViewHolder holder) {
        super(holder.thumbnail);
        mMinWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_min_width);
        mMaxWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_max_width);
        mHeight = context.getResources().getDimensionPixelOffset(R.dimen.attachment_height);
        mHolderRef = new WeakReference<AttachmentViewBinder.AttachViewHolder>(holder);
    }

    @Override
    public void onBitmapLoaded(BitmapDrawable drawable) {
        AttachmentViewBinder.AttachViewHolder holder = mHolderRef.get();
        if(holder != null) {
            holder.thumbnail.setImageDrawable(drawable);
            holder.thumbnail.setBackgroundResource(R.drawable.preview_animation);
            holder.icon.setImageDrawable(null);
            holder.frame.setVisibility(View.VISIBLE);
            holder.attachLinkIcon.setVisibility(View.GONE);
            setContainerLayoutParams(drawable, holder.attachInternal);
        }
    }

    private void setContainerLayoutParams(BitmapDrawable drawable, View container) {
        int width = getWidth(drawable.getBitmap());
        // The container always gets the fixed resource height; only the width follows the bitmap.
        container.setLayoutParams(new RelativeLayout.LayoutParams(width, mHeight));
    }

    private int getWidth(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if(h > mHeight) {
            // A bitmap taller than the target height is scaled down keeping its aspect ratio; e.g.
            // with height 100, a 400x200 bitmap gives 400 * 0.5 = 200. Shorter bitmaps keep their
            // own width. Either way the width is then clamped to the min..max range.
            w = Math.round(w * ((float)mHeight / h));
        }
        w = Math.max(mMinWidth, w);
        w = Math.min(mMaxWidth, w);
        return w;
    }
}
