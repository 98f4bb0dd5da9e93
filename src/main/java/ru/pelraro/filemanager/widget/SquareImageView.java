/*
 * An image view that crops and rotates like its parent, with a height always equal to its measured
 * width, so its frame and crop matrix are square.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SquareImageView")
public class SquareImageView extends CropCenterAndRotateImageView {

    private static final Log log = Log.forClass(SquareImageView.class);

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec's size for AT_MOST or EXACTLY specs and the suggested
        // minimum otherwise.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(w, w);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the width as the height keeps the reported size square, matching onMeasure.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
