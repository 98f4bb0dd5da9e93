/*
 * A FrameLayout forced to be square, taking its side length from the width it would normally
 * measure.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SquareFrameLayout")
public class SquareFrameLayout extends FrameLayout {

    private static final Log log = Log.forClass(SquareFrameLayout.class);

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        // Height reuses the measured width, which is what makes the layout square.
        int h = getMeasuredWidth();
        setMeasuredDimension(w, h);

        // Measuring again with both sides set EXACTLY to that size makes the children lay out
        // within the square. Without this pass they would keep the sizes from the first pass.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));

        log.verbose("onMeasure width=" + w + " height=" + h);
    }

}
