/*
 * Keeps one matrix that maps the turned picture into view pixels. setDrawable and
 * setRotationDegrees replace it with a centered fit, pan and pinch change it in place, and
 * getCropArea runs it backwards to find the cut in bitmap pixels. A reset asked for before the
 * view has a size waits in resetPending until onSizeChanged runs it. Drawing rotates first and
 * then applies the matrix, the same order in which getDrawableRect and getTransformedRect measure,
 * so the drawn and measured bounds agree.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one picture through a transform matrix that the user pans with a finger and zooms with two.
 * The picture may be turned by a rotation in degrees; the matrix works on the turned picture, whose
 * bounds getDrawableRect gives. The picture can never be moved or shrunk so far that it leaves the
 * crop rectangle uncovered.
 */
public class ImageTransformerView extends View {

    /**
     * Null means nothing is drawn and getDrawableRect is empty.
     */
    private Drawable sourceDrawable;
    private final Matrix transformMatrix = new Matrix();
    private float imageRotation;
    /** Set when a new picture arrives before the view has a size; the reset runs on the first size. */
    private boolean resetPending;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageTransformerView(Context context) {
        this(context, null);
    }

    public ImageTransformerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTransformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector go on delivering the scroll events of
                // that touch.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the old position minus the new one, so they are negated to
                // move the picture with the finger.
                onTranslate(-distanceX, -distanceY);
                updateTransform();
                return true;
            }
        });
    }

    /** Shows a new picture from its initial transform. */
    public void setDrawable(Drawable drawable) {
        applyDrawable(drawable);
        resetTransform();
    }

    /** Shows the picture again while keeping the transform, e.g. after the view was recreated. */
    public void restoreDrawable(Drawable drawable) {
        applyDrawable(drawable);
        updateTransform();
    }

    public Drawable getDrawable() {
        return sourceDrawable;
    }

    protected Drawable getSourceDrawable() {
        return sourceDrawable;
    }

    /** Turns the picture and starts again from its initial transform. */
    public void setRotationDegrees(int degrees) {
        imageRotation = degrees;
        resetTransform();
    }

    public float getImageRotation() {
        return imageRotation;
    }

    protected Matrix getTransformMatrix() {
        return transformMatrix;
    }

    /** Bounds of the turned picture, before the transform. */
    protected RectF getDrawableRect() {
        if (sourceDrawable == null) {
            return new RectF();
        }
        // Example: a 400 by 300 picture turned 90 degrees about its center (200, 150) gives (50,
        // -50, 350, 350), a 300 by 400 box whose left and top need not be zero.
        RectF rect = new RectF(0, 0, sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight());
        Matrix rotation = new Matrix();
        rotation.setRotate(imageRotation, rect.centerX(), rect.centerY());
        rotation.mapRect(rect);
        return rect;
    }

    /** Bounds of the turned picture on the screen. */
    protected RectF getTransformedRect() {
        RectF rect = new RectF();
        transformMatrix.mapRect(rect, getDrawableRect());
        return rect;
    }

    /**
     * The part of the picture under the crop rectangle, in pixels of the turned bitmap (as cut by
     * CropAvatarCommand).
     */
    public RectF getCropArea() {
        Matrix inverse = new Matrix();
        transformMatrix.invert(inverse);
        RectF area = new RectF();
        inverse.mapRect(area, getCropRect());
        RectF drawableRect = getDrawableRect();
        // The inverse carries the crop back into turned-picture coordinates; a turned bitmap
        // starts at pixel zero, so the corner of the turned bounds is subtracted, which in the
        // example above takes 50 off x and adds 50 to y.
        area.offset(-drawableRect.left, -drawableRect.top);
        float scale = 1f;
        // Intrinsic size may differ from pixel size by density: a 2000 pixel bitmap with intrinsic
        // width 1000 gives scale 2, while other drawables keep 1.
        if (sourceDrawable instanceof BitmapDrawable && sourceDrawable.getIntrinsicWidth() > 0) {
            Bitmap bitmap = ((BitmapDrawable) sourceDrawable).getBitmap();
            scale = (float) bitmap.getWidth() / sourceDrawable.getIntrinsicWidth();
        }
        area.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);
        return area;
    }

    /** Redraws with the current transform. */
    protected void updateTransform() {
        invalidate();
    }

    /** The initial transform: the picture fitted into the view and centered. */
    protected Matrix computeMatrix() {
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and fits the whole picture inside: 300 by 400 in a 600 by
        // 600 view becomes 450 by 600, with 75 pixel margins left and right.
        matrix.setRectToRect(getDrawableRect(), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    /** Sets the initial transform; the matrix has just been reset to identity. */
    protected void onTransformReset() {
        transformMatrix.set(computeMatrix());
        updateTransform();
    }

    /** Called when the view size changes under a picture already shown. */
    protected void onTransformChanged() {
        // Refits from scratch, so any zoom or pan is dropped when the size changes.
        transformMatrix.set(computeMatrix());
        updateTransform();
    }

    /** Called before a new initial transform is computed. */
    protected void onReset() {
    }

    /** The rectangle the picture must keep covering, in view pixels. */
    protected RectF getCropRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /** The smallest side the picture may be zoomed down to. */
    public float getCropDiameter() {
        return Math.min(getWidth(), getHeight());
    }

    protected float getMinSideLength(RectF transformRect) {
        return Math.min(transformRect.width(), transformRect.height());
    }

    /** Moves the picture, but never so far that an edge comes inside the crop rectangle. */
    protected void onTranslate(float dx, float dy) {
        RectF rect = getTransformedRect();
        RectF crop = getCropRect();
        // Clamps the move so the picture's edges stay outside the crop edges: with the picture at
        // 0 to 800 and the crop at 0 to 600, a dx of -300 is cut to 600 - 800 = -200.
        dx = Math.max(crop.right - rect.right, Math.min(crop.left - rect.left, dx));
        dy = Math.max(crop.bottom - rect.bottom, Math.min(crop.top - rect.top, dy));
        transformMatrix.postTranslate(dx, dy);
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float minSide = getMinSideLength(getTransformedRect());
        // No picture, or a zero-size one, gives zero; returning here avoids dividing by it.
        if (minSide <= 0) {
            return;
        }
        // Zooming out stops where the picture's shorter side meets the crop diameter.
        factor = Math.max(factor, getCropDiameter() / minSide);
        // Example: with a shorter side of 800 and a crop diameter of 600, a pinch of 0.5 is raised
        // to 0.75, so the side lands on 600.
        transformMatrix.postScale(factor, factor, focusX, focusY);
        // Scaling about the focus can pull an edge inside the crop, so a zero move is clamped
        // back: a left edge at 10 and a right edge at 700, with the crop at 0 to 600, give dx -10.
        onTranslate(0, 0);
        updateTransform();
    }

    protected void drawContent(Canvas canvas) {
        if (sourceDrawable == null) {
            return;
        }
        canvas.save();
        // Canvas calls apply to the drawing in reverse, so the picture is turned about its
        // intrinsic center first and transformed second; save and restore keep both off later
        // drawing.
        canvas.concat(transformMatrix);
        canvas.rotate(imageRotation, sourceDrawable.getIntrinsicWidth() / 2f, sourceDrawable.getIntrinsicHeight() / 2f);
        sourceDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a picture or a real size nothing can be fitted; resetPending stays set.
        if (sourceDrawable == null || w == 0 || h == 0) {
            return;
        }
        if (resetPending) {
            resetTransform();
        } else {
            onTransformChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, the gesture detector only those outside a pinch, so
        // two fingers do not also pan.
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            handled = gestureDetector.onTouchEvent(event) || handled;
        }
        return handled || super.onTouchEvent(event);
    }

    private void applyDrawable(Drawable drawable) {
        sourceDrawable = drawable;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    private void resetTransform() {
        // Before layout there is no size to fit into, so the reset is only marked and
        // onSizeChanged runs it later.
        if (getWidth() == 0 || getHeight() == 0) {
            resetPending = true;
            return;
        }
        resetPending = false;
        onReset();
        transformMatrix.reset();
        onTransformReset();
    }
}
