/*
 * Frame layout that only shifts its children; the caller passes in the list's scroll offset.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Header area that scrolls slower than the list under it: when the list has scrolled by some
 * pixels, the content here is moved back down by half of them.
 */
public class VerticalParallaxHeaderView extends FrameLayout {

    public VerticalParallaxHeaderView(Context context) {
        super(context);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollOffset(int scrollOffset) {
        for (int i = 0; i < getChildCount(); i++) {
            // Moves the children, not the header: an offset of 100 shifts each child 50 px down,
            // and a negative offset shifts them up; layout is untouched.
            getChildAt(i).setTranslationY(scrollOffset / 2f);
        }
    }
}
