/*
 * Avatar crop editor on top of the transforming image view. A square crop region centered along
 * the longer side of the view is outlined as a circle or square and everything around it is
 * dimmed. On the first layout the image is scaled so its shorter side matches the crop diameter
 * and centered on the square; after a size change the previously applied square is mapped onto the
 * new one, so the same part of the image stays inside. The transform and applied square survive
 * state save and restore, and getCropMatrix gives the transform relative to the square.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

public class CropTransformerView extends ImageTransformerView {
    private Paint overlayPaint;
    private Paint borderPaint;
    /**
     * The crop square in view coordinates; empty until onTransformReset computes it.
     */
    private RectF cropRect;
    /**
     * The square the current transform was last fitted to; empty means the next apply fits the
     * image from scratch.
     */
    private RectF appliedRect;
    /**
     * 0 selects a circle mask, any other value a square.
     */
    private int cropShape;


    public CropTransformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadCropShape(context);
        cropRect = new RectF();
        appliedRect = new RectF();

        overlayPaint = new Paint();
        overlayPaint.setColor(getResources().getColor(R.color.translucent_black));
        overlayPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.translucent_black));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3);
    }


    public CropTransformerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropTransformerView(Context context) {
        this(context, null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        getTransformMatrix().getValues(savedState.matrixValues);
        // The applied square, not the current one, is saved, because applyCropTransform later maps
        // from it to the crop square of the new layout.
        savedState.cropRect = appliedRect;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        getTransformMatrix().setValues(savedState.matrixValues);
        appliedRect = savedState.cropRect;
    }

    @Override
    protected void onTransformReset() {
        // The square must be recomputed first, because applyCropTransform compares against it.
        updateCropRect();
        applyCropTransform();
    }

    @Override
    protected Matrix computeMatrix() {
        Matrix matrix = new Matrix();
        fitMatrixToCrop(matrix);

        RectF transformRect = new RectF();
        matrix.mapRect(transformRect, getDrawableRect());

        RectF cropRect = computeSquareRect();
        matrix.postTranslate(cropRect.centerX() - transformRect.centerX(), cropRect.centerY() - transformRect.centerY());
        return matrix;
    }

    @Override
    protected void onTransformChanged() {
        applyCropTransform();
        updateTransform();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        drawCropMask(canvas);
    }

    public Matrix getCropMatrix() {
        Matrix matrix = new Matrix(getTransformMatrix());
        // Shifts the copy so the crop square's top-left corner becomes the origin, mapping
        // drawable coordinates into crop-square coordinates.
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        return matrix;
    }

    @Override
    public boolean canScrollHorizontally(int i) {
        // Both directions always report scrollable, so a parent that asks its children before
        // taking over a drag leaves the gesture to this view.
        return true;
    }

    @Override
    public boolean canScrollVertically(int i) {
        return true;
    }

    @Override
    public float getCropDiameter() {
        return cropRect.width();
    }

    @Override
    protected float getMinSideLength(RectF transformRect) {
        return Math.min(Math.abs(transformRect.top - transformRect.bottom), Math.abs(transformRect.right - transformRect.left));
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Clearing it makes the next applyCropTransform fit and center the image afresh.
        appliedRect.setEmpty();
    }

    @Override
    protected RectF getCropRect() {
        return cropRect;
    }

    @Override
    protected void onTranslate(float dx, float dy) {
        // A move passes through only when the image is taller than the view and reaches past both
        // its top and bottom edges; otherwise it is dropped.
        if (!isOutOfBounds()) {
            super.onTranslate(dx, dy);
        }
    }

    private static class SavedState extends View.BaseSavedState {
        public final static Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

        RectF cropRect;
        float[] matrixValues = new float[9];

        private SavedState(Parcel in) {
            super(in);
            // Read in the order writeToParcel writes: the nine matrix values, then the rectangle.
            in.readFloatArray(matrixValues);
            cropRect = in.readParcelable(null);
        }

        SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloatArray(matrixValues);
            out.writeParcelable(cropRect, flags);
        }
    }

    private void loadCropShape(Context context) {
        Theme theme = context.getTheme();
        // The shape comes from a fixed crop theme style rather than this view's XML attributes; a
        // missing value reads as 0, a circle.
        TypedArray typedArray = theme.obtainStyledAttributes(R.style.BaseCropAvatarTheme_CropAvatarTheme, new int[]{R.attr.cropShape});
        try {
            cropShape = typedArray.getInteger(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    private boolean isCircleShape() {
        return cropShape == 0;
    }

    private void updateCropRect() {
        cropRect.set(computeSquareRect());
    }

    private boolean isOutOfBounds() {
        RectF transRectF = getTransformedRect();
        float transHeight = transRectF.height();
        int viewHeight = getHeight();
        return transHeight <= viewHeight || transRectF.top >= 0 || transRectF.bottom <= viewHeight;
    }

    // Square centered along the longer side of the view
    private RectF computeSquareRect() {
        // Padding is half the size difference. Example: 1080x1920 gives padding 420 and the square
        // (0, 420, 1080, 1500); 1920x1080 gives (420, 0, 1500, 1080).
        float cropPadding = Math.abs(getHeight() - getWidth()) / 2f;
        boolean verticalCrop = getHeight() > getWidth();
        return new RectF(
                verticalCrop ? 0 : cropPadding,
                verticalCrop ? cropPadding : 0,
                verticalCrop ? getWidth() : getHeight() + cropPadding,
                verticalCrop ? getWidth() + cropPadding : getHeight()
        );
    }

    private void drawCropMask(Canvas canvas) {
        float cropRadius = getCropDiameter() / 2;
        // The mask shape is inset from the crop square by the circle padding dimension.
        cropRadius -= getResources().getDimensionPixelSize(R.dimen.crop_avatar_circle_padding);
        canvas.save();
        Path path = new Path();
        RectF oval = new RectF(
                cropRect.centerX() - cropRadius,
                cropRect.centerY() - cropRadius,
                cropRect.centerX() + cropRadius,
                cropRect.centerY() + cropRadius
        );
        path.addRoundRect(oval, isCircleShape() ? cropRadius : 0, isCircleShape() ? cropRadius : 0, Path.Direction.CW);
        // XOR with the full clip leaves only the area outside the shape drawable, so the overlay
        // dims everything around it; restore then drops the clip before the border is stroked on
        // the shape's edge.
        canvas.clipPath(path, Region.Op.XOR);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), overlayPaint);
        canvas.restore();
        canvas.drawRoundRect(oval, isCircleShape() ? cropRadius : 0, isCircleShape() ? cropRadius : 0, borderPaint);
    }

    private void applyCropTransform() {
        Matrix matrix = getTransformMatrix();
        // First fit: the shorter image side is scaled to the crop diameter, then the image is
        // centered on the square.
        if (appliedRect.isEmpty()) {
            fitMatrixToCrop(matrix);
            centerMatrixOnCrop(matrix);
        } else {
            // Later calls move the old square's center onto the new one and scale about it by the
            // width ratio. Example: old (0, 420, 1080, 1500) and new (420, 0, 1500, 1080) give a
            // shift of (420, -420) and scale 1.
            float scale = cropRect.width() / appliedRect.width();
            matrix.postTranslate(cropRect.centerX() - appliedRect.centerX(),
                    cropRect.centerY() - appliedRect.centerY());
            matrix.postScale(scale, scale, cropRect.centerX(), cropRect.centerY());
        }
        appliedRect.set(cropRect);
    }

    private void fitMatrixToCrop(Matrix matrix) {
        RectF bitmapRect = new RectF();
        RectF drawableRect = getDrawableRect();
        matrix.mapRect(bitmapRect, drawableRect);

        // Example: an image currently shown at 2000x1500 with a 1080 crop diameter scales by 0.72,
        // so its shorter side becomes 1080 and the image covers the square.
        float diagonalScale = getCropDiameter() / getMinSideLength(bitmapRect);
        matrix.postScale(diagonalScale, diagonalScale, drawableRect.centerX(), drawableRect.centerY());
    }

    private void centerMatrixOnCrop(Matrix matrix) {
        RectF bitmapRect = new RectF();
        RectF drawableRect = getDrawableRect();
        matrix.mapRect(bitmapRect, drawableRect);
        matrix.postTranslate(cropRect.centerX() - bitmapRect.centerX(), cropRect.centerY() - bitmapRect.centerY());
    }
}
