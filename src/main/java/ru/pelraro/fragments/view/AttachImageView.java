/*
 * Image view that shows a bitmap turned by a given angle, then scaled to fit and centered inside
 * the view.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class AttachImageView extends ImageTransformerView {

    private int rotation;

    public AttachImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AttachImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachImageView(Context context) {
        super(context);
    }

    public void setDrawableWithRotation(BitmapDrawable drawable, int rotation) {
        // The angle is stored before the drawable reaches the superclass, so it is already in
        // place whenever computeMatrix reads it.
        this.rotation = rotation;
        super.setDrawable(drawable);
    }

    @Override
    protected Matrix computeMatrix() {
        float width = getWidth();
        float height = getHeight();

        int drawableWidth = getSourceDrawable() == null ? 0 : getSourceDrawable().getIntrinsicWidth();
        int drawableHeight = getSourceDrawable() == null ? 0 : getSourceDrawable().getIntrinsicHeight();
        RectF bitmapDefaultRect = new RectF(0, 0, drawableWidth, drawableHeight);

        // Rotates about the origin, measures the rotated bounds, then fits those bounds centered
        // into the view. Example: a 400x200 bitmap at 90 degrees has bounds (-200, 0, 0, 400);
        // fitting into a 300x300 view scales by 0.75 to 150x300 and puts the left edge at 75.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.mapRect(bitmapDefaultRect);
        Matrix computedMatrix = new Matrix();
        computedMatrix.setRectToRect(bitmapDefaultRect, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(computedMatrix);
        return matrix;
    }
}
