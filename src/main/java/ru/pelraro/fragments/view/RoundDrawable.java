/*
 * Draws a bitmap clipped to a rounded rectangle inset from its bounds, by filling that rectangle
 * with a paint whose shader samples the bitmap. It can wrap an image loader placeholder, exposing
 * that placeholder's load task, or a recycling drawable, forwarding displayed and cached flags to
 * it. Built from a plain bitmap it does neither. Intrinsic size is the bitmap's size, and an
 * optional matrix positions the bitmap inside the shape.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import ru.pelraro.util.bitmapfun.upgrade.BitmapWorkerTaskProvider;
import ru.pelraro.util.bitmapfun.upgrade.ImageStateListener;
import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;
import ru.pelraro.util.bitmapfun.upgrade.RecyclingBitmapDrawable;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "RoundDrawable")
public class RoundDrawable extends Drawable implements BitmapWorkerTaskProvider, ImageStateListener {
    private static final Log LOG = Log.forClass(RoundDrawable.class);

    private final Paint mPaint;
    private final int mWidth;
    private final int mHeight;
    private final int mMargin;
    /**
     * Bounds inset by the margin on every side, recomputed on each bounds change; e.g. bounds
     * 0,0,100,100 with margin 4 give 4,4,96,96.
     */
    private final RectF mRect = new RectF();
    private final BitmapShader mBitmapShader;
    /**
     * At most one of the two wrapped drawables is non-null, depending on the constructor used.
     */
    private final ImageWorker.PlaceholderDrawable mWrappedAsyncDrawable;
    private final RecyclingBitmapDrawable mWrappedRecycleDrawable;
    private final Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();

    private float mCornerRadius;

    private RoundDrawable(Bitmap bitmap, float cornerRadius, int margin,
                          ImageWorker.PlaceholderDrawable asyncDrawable,
                          RecyclingBitmapDrawable cachedDrawable) {
        mCornerRadius = cornerRadius;
        // CLAMP repeats edge pixels beyond the bitmap; the shader samples in canvas coordinates,
        // so without a matrix the bitmap's top-left sits at the canvas origin, not at the rect's
        // corner.
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mBitmap = bitmap;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mBitmapShader);
        mMargin = margin;
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mWrappedAsyncDrawable = asyncDrawable;
        mWrappedRecycleDrawable = cachedDrawable;
    }

    public RoundDrawable(Bitmap bitmap, float cornerRadius, int margin) {
        this(bitmap, cornerRadius, margin, null, null);
    }

    public RoundDrawable(RecyclingBitmapDrawable drawable, float cornerRadius, int margin) {
        this(drawable.getBitmap(), cornerRadius, margin, null, drawable);
    }

    public RoundDrawable(ImageWorker.PlaceholderDrawable drawable, float cornerRadius, int margin) {
        this(drawable.getBitmap(), cornerRadius, margin, drawable, null);
    }

    @Override
    public ImageWorker.BitmapLoadTask getBitmapWorkerTask() {
        return mWrappedAsyncDrawable == null ? null : mWrappedAsyncDrawable.getBitmapWorkerTask();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin,
                bounds.bottom - mMargin);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws nothing until bounds are set, as mRect starts at zero size.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    /**
     * mMatrix keeps a copy of the values for getMatrix; the shader is given the matrix passed in.
     */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        mBitmapShader.setLocalMatrix(matrix);
    }

    /**
     * Returns the internal instance holding the last values given to setMatrix.
     */
    public Matrix getMatrix() {
        return mMatrix;
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels, so the drawable is never reported opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * Invalidates so the new radius is drawn.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void setIsDisplayed(boolean isDisplayed) {
        // Does nothing unless built from a RecyclingBitmapDrawable.
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.setIsDisplayed(isDisplayed);
        }
    }

    @Override
    public void setIsCached(boolean isCached) {
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.setIsCached(isCached);
        }
    }

    /**
     * Live instance, updated on each bounds change.
     */
    public RectF getRect() {
        return mRect;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    private static final boolean USE_VIGNETTE = false;
}
