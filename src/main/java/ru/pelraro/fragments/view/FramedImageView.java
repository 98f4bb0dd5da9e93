/*
 * Image view that answers one question, whether its picture should fill the frame, from the scale
 * type alone; the protected method serves subclasses and this package.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose picture is laid into the view's frame. With the FIT_XY scale type the picture
 * fills the whole frame; otherwise it keeps the bounds the scale type gives it.
 */
public class FramedImageView extends ImageView {

    public FramedImageView(Context context) {
        super(context);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the scale type anew on each call, so a later setScaleType changes the answer.
     */
    protected boolean shouldFillBounds() {
        return getScaleType() == ScaleType.FIT_XY;
    }
}
