/*
 * Abstract page source for a SlideStackView: subclasses give the count and create the pages, and
 * may override the offset (default 0, a full-width page) and the background (default none).
 */
package ru.pelraro.view.slide;

import android.graphics.drawable.Drawable;

/**
 * The pages of a SlideStackView: how many, the live page object of each position, and where and
 * on what each page is shown.
 */
public abstract class SlideStackFragmentAdapter {

    /**
     * Read once by setAdapter to size the backgrounds and drive the instantiate loop, and read
     * again on every page-count check.
     */
    public abstract int getCount();

    /**
     * Creates the page of a position, or returns the one that exists already.
     */
    public abstract Object instantiateItem(SlideStackView view, int position);

    /**
     * How many pixels of the page below stay uncovered on the right while this page is shown.
     */
    public int getOffset(int position) {
        return 0;
    }

    /**
     * Drawn under the page; null for none.
     */
    public Drawable getBackground(int position) {
        return null;
    }
}
