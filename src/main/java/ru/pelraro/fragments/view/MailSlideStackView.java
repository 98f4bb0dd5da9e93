/*
 * Specializes the slide stack view in two ways: horizontal scroll checks look only at nested
 * children, and the first child's area is clipped to start where the last child's rect ends, so
 * only the part the last child does not cover is drawn.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.view.slide.SlideStackView;

public class MailSlideStackView extends SlideStackView {

    public MailSlideStackView(Context context) {
        this(context, null);
    }

    public MailSlideStackView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Theme_Black);
    }

    public MailSlideStackView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Only nested views are checked; the view passed with checkV == false is never reported as scrollable.
     */
    @Override
    protected boolean canScrollHorizontally(View child, boolean checkV, int dx) {
        return checkV && ViewHelper.canScrollHorizontally(child, -dx);
    }

    @Override
    protected void drawChildArea(Canvas canvas, int i, Rect childRect) {
        // For index 0 the left edge moves to the right edge of the last child's rect; if the rect
        // is then empty, e.g. the last child reaches the right edge, nothing is drawn.
        if (i == 0) {
            childRect.left = getChildRect(getChildAt(getChildCount() - 1)).right;
            if (!childRect.isEmpty()) {
                super.drawChildArea(canvas, i, childRect);
            }
        } else {
            super.drawChildArea(canvas, i, childRect);
        }
    }
}
