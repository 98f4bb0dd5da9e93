/*
 * An image view that crops and rotates like its parent, with a height always half its measured
 * width, whatever the height spec.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OneToTwoImageView")
public class OneToTwoImageView extends CropCenterAndRotateImageView {
    private static final Log log = Log.forClass(OneToTwoImageView.class);

    public OneToTwoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OneToTwoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneToTwoImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Integer division floors, so an odd width such as 301 gives a height of 150.
        setMeasuredDimension(w, w / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The reported new height is replaced by half the width, matching onMeasure.
        super.onSizeChanged(w, w / 2, oldw, oldh);
    }
}
