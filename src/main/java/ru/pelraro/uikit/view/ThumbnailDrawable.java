/*
 * Decodes one fixed drawable resource into a bitmap, optionally subsampled so that its height
 * stays at or above a requested value. The bitmap is wrapped in a BitmapDrawable that draws a
 * centre crop. create and getDefault both go through decodeScaled: create falls back to a plain
 * colour from placeholder when decoding returns null, while getDefault returns null. draw works
 * out the crop on every call from the current bounds through getSourceRect.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.my.mail.R;

import ru.pelraro.util.log.Log;

/**
 * The background picture of the account and header screens (R.drawable.bg_accounts), decoded at
 * the size it is shown at and drawn cropped to the centre so it fills its bounds without
 * stretching.
 */
@Log.LogConfig(level = Log.Level.W, tag = "ThumbnailDrawable")
public class ThumbnailDrawable extends BitmapDrawable {

    private static final Log LOG = Log.forClass(ThumbnailDrawable.class);

    /**
     * How the picture is wanted: the height it is shown at (0 means full size) and the colour
     * resource shown instead when it cannot be decoded.
     */
    public static class ThumbnailKey {
        private int height;
        private int fallbackColor;

        public void setHeight(int height) {
            this.height = height;
        }

        public void setFallbackColor(int fallbackColor) {
            this.fallbackColor = fallbackColor;
        }
    }

    public ThumbnailDrawable(Bitmap bitmap, Resources res) {
        super(res, bitmap);
    }

    /**
     * The full-size picture, or null when it cannot be decoded.
     */
    public static ThumbnailDrawable getDefault(Context context) {
        // A fresh key has height 0, so the resource is decoded at full size.
        final Bitmap bitmap = decodeScaled(context, new ThumbnailKey());
        return bitmap == null ? null : new ThumbnailDrawable(bitmap, context.getResources());
    }

    /**
     * The picture for the key, or its placeholder when it cannot be decoded.
     */
    public static Drawable create(Context context, ThumbnailKey key) {
        final Bitmap bitmap = decodeScaled(context, key);
        return bitmap == null ? placeholder(context, key) : new ThumbnailDrawable(bitmap, context.getResources());
    }

    /**
     * Decodes the picture scaled down by a power of two while it stays at least as high as the
     * key asks; null when memory runs out or the picture cannot be read.
     */
    public static Bitmap decodeScaled(Context context, ThumbnailKey key) {
        final Resources res = context.getResources();
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A height of 0 or less skips the bounds pass and decodes at full size with default
            // options.
            if (key.height > 0) {
                // The first pass only reads the dimensions into outHeight; it allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, R.drawable.bg_accounts, options);
                int sampleSize = 1;
                // Doubles the sample size while one more halving would still reach the requested
                // height. Example: outHeight 1920 and key height 400 give 960 ≥ 400, so 2; then
                // 480 ≥ 400, so 4; then 240 < 400 stops. The bitmap is decoded 480 high. An
                // outHeight below twice the key height keeps the sample size at 1.
                while (options.outHeight / (sampleSize * 2) >= key.height) {
                    sampleSize *= 2;
                }
                // This flag must be cleared, or the second decode would again return only bounds
                // and no bitmap.
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
            }
            return BitmapFactory.decodeResource(res, R.drawable.bg_accounts, options);
        } catch (OutOfMemoryError e) {
            LOG.warnWithThrowable("cannot decode the background picture", e);
            return null;
        }
    }

    /**
     * A plain colour from the key's fallback colour resource (transparent without one).
     */
    public static Drawable placeholder(Context context, ThumbnailKey key) {
        // Resource id 0 means no colour was given. Any other id is resolved through
        // Resources.getColor, which throws NotFoundException for an unknown id.
        return new ColorDrawable(key.fallbackColor == 0 ? Color.TRANSPARENT
                : context.getResources().getColor(key.fallbackColor));
    }

    @Override
    public void draw(Canvas canvas) {
        // Replaces BitmapDrawable's drawing so that the source is the centred crop rather than the
        // whole bitmap. The paint keeps the drawable's alpha and filter settings, and a null
        // bitmap draws nothing.
        final Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, getSourceRect(), getBounds(), getPaint());
        }
    }

    /**
     * The part of the bitmap that is drawn: the largest centred rectangle with the bounds' shape.
     */
    protected Rect getSourceRect() {
        final Bitmap bitmap = getBitmap();
        final Rect bounds = getBounds();
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // Empty bounds would divide by zero below, so the whole bitmap is used instead.
        if (bounds.isEmpty()) {
            return new Rect(0, 0, bitmapWidth, bitmapHeight);
        }
        int width = bitmapWidth;
        // First tries the full bitmap width with the height that keeps the bounds' aspect ratio;
        // the long product avoids int overflow before the division. Example: a 1080x1920 bitmap
        // with 540x300 bounds gives a height of 1080*300/540 = 600. That fits, so the source is
        // (0, 660, 1080, 1260).
        int height = (int) ((long) bitmapWidth * bounds.height() / bounds.width());
        // The crop is too tall, so the full height is used and the width is narrowed. Example:
        // 300x900 bounds give 3240 > 1920, so the height is 1920 and the width is 1920*300/900 =
        // 640, with left = (1080-640)/2 = 220.
        if (height > bitmapHeight) {
            height = bitmapHeight;
            width = (int) ((long) bitmapHeight * bounds.width() / bounds.height());
        }
        // Integer halving centres the crop; an odd leftover puts the extra pixel on the right or
        // bottom.
        final int left = (bitmapWidth - width) / 2;
        final int top = (bitmapHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
