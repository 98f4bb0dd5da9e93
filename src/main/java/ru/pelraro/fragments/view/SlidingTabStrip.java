/*
 * Draws the decoration for a horizontal row of tab views: a thick indicator under the selected
 * tab, a bottom border, and vertical dividers between tabs. The owner reports pager movement
 * through onViewPagerPageChanged. While a page is partly scrolled, the indicator slides toward the
 * next tab and blends toward its color. Every change also tags each child with whether it is the
 * selected one. Colors come from a custom colorizer when one is set, otherwise from a default
 * single-color array.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.my.mail.R;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int bottomBorderColor;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeight;

    private int selectedPosition;
    private float selectionOffset;

    private SlidingTabLayout.TabColorizer tabColorizer;
    private final ArrayTabColorizer defaultColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and without this call no indicator or dividers
        // would appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        // The border is the theme foreground color at alpha 0x26 out of 0xFF, roughly 15% opacity.
        bottomBorderColor = getColorWithAlpha(themeForegroundColor, (byte) 0x26);

        defaultColorizer = new ArrayTabColorizer();
        defaultColorizer.setTabColors(0xFF33b5e5);
        defaultColorizer.setDividerColors(getColorWithAlpha(themeForegroundColor, (byte) 0x20));

        // Thickness is 0 at any density, so the bottom-border rect has zero height and draws
        // nothing.
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int) (4.0f * density);
        selectedIndicatorPaint = new Paint();

        // Fraction of the strip height; onDraw clamps it to 0..1, so 0.5 gives dividers half the
        // strip tall, centered vertically.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        // The int cast truncates, so at density 1.5 the stroke is 1 px.
        dividerPaint.setStrokeWidth((int) (1.0f * density));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.tabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * position is the selected tab; positionOffset, from 0 up to 1, is how far the move toward the
     * next tab has gone.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        updateTabSelection();
        invalidate();
    }

    /**
     * Only this one-argument overload is overridden; it tags the new child at once so its
     * selection tag matches the current position.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        updateTabSelection();
    }

    private void updateTabSelection() {
        for (int pos = 0; pos < getChildCount(); pos++) {
            final View child = getChildAt(pos);
            // Each child gets a Boolean under R.id.current_selected_tab, true only for the
            // selected position.
            child.setTag(R.id.current_selected_tab, selectedPosition == pos);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final int dividerHeightPx =
                (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null ? this.tabColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index whenever the strip has children.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // No interpolation for the last tab, since there is no next tab to move toward.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The weight goes to the next tab's color: at offset 0.25 the result is 25%
                    // next and 75% current.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Example: offset 0.25, current tab 0..100, next tab 100..250 gives left 25 and
                // right (int) 137.5 = 137.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Dividers go at the right edge of each child except the last, so n tabs get n - 1
        // dividers.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    private static int getColorWithAlpha(int color, byte alpha) {
        // The byte widens to int. Both alpha values passed here are below 0x80, so they stay
        // positive.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Alpha is dropped, so the blended indicator color is always opaque.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class ArrayTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] tabColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions wrap through the array by modulo, so a single color applies to every tab.
            // The array must be set and non-empty before drawing.
            return tabColors[position % tabColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setTabColors(int... tabColors) {
            this.tabColors = tabColors;
        }

        void setDividerColors(int... dividerColors) {
            this.dividerColors = dividerColors;
        }
    }
}
