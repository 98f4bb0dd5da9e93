/*
 * Image view that, in MATRIX scale type, builds its own center-crop matrix: the image is scaled
 * until it covers the view, or with crop-to-fit the view enlarged by a scale factor, and is then
 * centered on the view. The matrix is rebuilt whenever the frame is set during layout and when a
 * drawable arrives after the view has been measured.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.StyleableIds;
import ru.pelraro.util.bitmapfun.upgrade.RecyclingImageView;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "CropImageView", level = Log.Level.D)
public class CropImageView extends RecyclingImageView {
    private static final Log LOG = Log.forClass(CropImageView.class);

    private boolean cropToFit = false;
    private float cropScale = 1.0f;

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read only when the scale type is already MATRIX at construction;
        // otherwise cropToFit and cropScale keep their defaults.
        if (isMatrixScaleType()) {
            loadAttributes(attrs);
        }
    }

    public CropImageView(Context context, AttributeSet attrs) {
        // The app theme style is passed as the default style of the three-argument constructor.
        this(context, attrs, R.style.Mail_Theme);
    }

    public CropImageView(Context context) {
        this(context, (AttributeSet) null);
    }

    protected boolean isMatrixScaleType() {
        return getScaleType() == ImageView.ScaleType.MATRIX;
    }

    private void loadAttributes(AttributeSet attrs) {
        Theme theme = getContext().getTheme();
        TypedArray typedArray = null;
        try {
            typedArray = theme.obtainStyledAttributes(attrs, StyleableIds.Styleable.cropImageView, 0, 0);
            cropToFit = typedArray.getBoolean(0, false);
            // Without the attribute, the scale comes from BaseSettingsActivity.getScaleFactor for
            // this context.
            cropScale = typedArray.getFloat(1, BaseSettingsActivity.getScaleFactor(getContext()));
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public void setCropToFit(boolean crop) {
        cropToFit = crop;
        // The next layout pass goes through setFrame, which rebuilds the matrix with the new flag.
        requestLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before the first measure the sizes are zero, so the matrix is left to setFrame during
        // layout.
        if (isMatrixScaleType() && getDrawable() != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            int drawableWidth = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
            Matrix imageMatrix = computeCropMatrix(getMeasuredWidth(), getMeasuredHeight(),
                    drawableWidth, drawableHeight, cropToFit ? cropScale : 1.0f);
            setImageMatrix(imageMatrix);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (isMatrixScaleType()) {
            int drawableWidth = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
            // Built from the new frame size before the superclass applies that frame.
            Matrix imageMatrix = computeCropMatrix(r - l, b - t,
                    drawableWidth, drawableHeight, cropToFit ? cropScale : 1.0f);
            setImageMatrix(imageMatrix);
        }
        return super.setFrame(l, t, r, b);
    }

    public static Matrix computeCropMatrix(int viewWidth, int viewHeight, int drawableWidth, int drawableHeight, float scale) {
        Matrix matrix = new Matrix();

        float scaledWidth = viewWidth * scale;
        float scaledHeight = viewHeight * scale;

        // Any zero size leaves the identity matrix.
        if (scaledWidth > 0 && drawableWidth > 0 && scaledHeight > 0 && drawableHeight > 0) {
            RectF bitmapRect = new RectF(0, 0, drawableWidth, drawableHeight);
            float xScale = scaledWidth / drawableWidth;
            float yScale = scaledHeight / drawableHeight;
            float scaleFactor;
            // The larger ratio wins so the image covers both dimensions. Example: view 100x100,
            // drawable 200x100, scale 1 gives ratios 0.5 and 1, so the image stays 200x100 and is
            // shifted by (-50, 0); with scale 1.2 the ratios are 0.6 and 1.2, giving 240x120
            // shifted by (-70, -10).
            if (xScale >= yScale) {
                scaleFactor = xScale;
            } else {
                scaleFactor = yScale;
            }
            matrix.postScale(scaleFactor, scaleFactor);
            matrix.mapRect(bitmapRect);
            // Center the scaled image within the actual view bounds
            float xTranslate = (viewWidth - bitmapRect.width()) / 2;
            float yTranslate = (viewHeight - bitmapRect.height()) / 2;
            matrix.postTranslate(xTranslate, yTranslate);
        }

        return matrix;
    }
}
