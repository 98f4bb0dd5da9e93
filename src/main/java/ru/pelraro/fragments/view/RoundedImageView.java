/*
 * Wraps any bitmap set on the view in a RoundDrawable with the configured corner radius and border
 * width, so images draw with rounded corners. Bitmaps, bitmap resources and BitmapDrawables are
 * converted, while other drawables and null bitmaps go to the base view unchanged. While a
 * RoundDrawable is shown, the image matrix is read from and written to it. A radius of -1 from the
 * attributes means the view width, refreshed when setFrame reports a change.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;
import ru.pelraro.util.bitmapfun.upgrade.RecyclingBitmapDrawable;

public class RoundedImageView extends FramedImageView {

    /**
     * -1 selects the width-based radius used by getEffectiveRadius.
     */
    private float cornerRadius = 0;
    private int borderWidth = 0;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }


    private void readAttributes(AttributeSet attributeSet) {
        TypedArray typedArray = null;

        try {
            typedArray = getContext().getTheme().obtainStyledAttributes(
                    attributeSet,
                    ru.pelraro.mailapp.StyleableIds.Styleable.roundedImageView,
                    0, 0
            );

            // Index 1 defaults to -1 when absent, which selects the width-based radius; index 2
            // defaults to a 2 px border.
            cornerRadius = typedArray.getDimension(1, -1);
            borderWidth = typedArray.getDimensionPixelOffset(2, 2);

        } finally {
            if (typedArray != null) {
                // Recycling in finally releases the TypedArray even if reading an attribute
                // throws.
                typedArray.recycle();
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setRoundDrawable(new RoundDrawable(bm, getEffectiveRadius(), borderWidth));
    }

    @Override
    public void setImageResource(int resId) {
        // decodeResource returns null for resources that are not bitmaps, such as XML drawables,
        // and those go to the base implementation.
        Bitmap bitmapImpl = BitmapFactory.decodeResource(getResources(), resId);
        if (bitmapImpl != null) {
            setRoundDrawable(new RoundDrawable(bitmapImpl, getEffectiveRadius(), borderWidth));
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only BitmapDrawables are wrapped; null also takes this branch because instanceof is
        // false for it.
        if (!(drawable instanceof BitmapDrawable)) {
            super.setImageDrawable(drawable);
            return;
        }

        BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
        Bitmap drawableBitmap = bitmapDrawable.getBitmap();
        if (drawableBitmap == null) {
            super.setImageDrawable(drawable);
        } else if (drawable instanceof RecyclingBitmapDrawable) {
            setRoundDrawable((new RoundDrawable((RecyclingBitmapDrawable) drawable, getEffectiveRadius(), borderWidth)));
        } else if (drawable instanceof ImageWorker.PlaceholderDrawable) {
            setRoundDrawable((new RoundDrawable((ImageWorker.PlaceholderDrawable) drawable, getEffectiveRadius(), borderWidth)));
        } else {
            setRoundDrawable(new RoundDrawable(bitmapDrawable.getBitmap(), getEffectiveRadius(), borderWidth));
        }
    }

    void setRoundDrawable(RoundDrawable roundDrawable) {
        // Carries the current image matrix over to the new drawable; if the old drawable was a
        // RoundDrawable, getImageMatrix returns that drawable's matrix.
        roundDrawable.setMatrix(getImageMatrix());
        super.setImageDrawable(roundDrawable);
    }

    @Override
    public void draw(Canvas canvas) {
        // When the base class's shouldFillBounds holds, the round drawable is stretched over the
        // whole view before each draw.
        if (getDrawable() instanceof RoundDrawable && shouldFillBounds()) {
            getDrawable().setBounds(0, 0, getWidth(), getHeight());
        }
        super.draw(canvas);
    }

    /**
     * Update the radius of RoundDrawable on view size change
     */
    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean resized = super.setFrame(left, top, right, bottom);
        // An unchanged frame skips the radius update.
        if (!resized) {
            return resized;
        }
        final Drawable currentDrawable = getDrawable();
        // A -1 radius depends on the width, so it is refreshed after each resize; a width of 96
        // gives radius 96.
        if (currentDrawable instanceof RoundDrawable) {
            ((RoundDrawable) currentDrawable).setCornerRadius(getEffectiveRadius());
        }
        return resized;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        Drawable drawable = getDrawable();
        if (drawable instanceof RoundDrawable) {
            ((RoundDrawable) drawable).setMatrix(matrix);
        } else {
            super.setImageMatrix(matrix);
        }
    }

    @Override
    public Matrix getImageMatrix() {
        return getDrawable() instanceof RoundDrawable ?
                ((RoundDrawable) getDrawable()).getMatrix() :
                super.getImageMatrix();
    }

    float getEffectiveRadius() {
        // Compares exactly with -1, the attribute default, and returns the width in pixels as the
        // radius.
        return (cornerRadius == -1) ? getWidth() : cornerRadius;
    }
}
