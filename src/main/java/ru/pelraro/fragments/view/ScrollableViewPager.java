/*
 * ViewPager whose canScroll searches the view tree under the touch point for a descendant that can
 * scroll horizontally by dx, so that descendant can take the drag.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScrollableViewPager extends ViewPager {

    public ScrollableViewPager(Context context) {
        this(context, null);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean result = false;
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Children are tried from last to first, so the topmost is tried first; the point is
            // moved into each child's coordinates, adding the parent's scroll offset.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    result = true;
                    break;
                }
            }
        }

        if (!result && checkV) {
            // Checked only when checkV is true; ViewHelper.canScrollHorizontally gets -dx, so a
            // drag of dx = 10 asks about direction -10.
            return ViewHelper.canScrollHorizontally(v, -dx);
        }
        return result;
    }
}
