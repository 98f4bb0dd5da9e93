/*
 * Stacks three layers: a drawer icon, a rounded-rectangle background and a text drawable showing a
 * count. setCount hides the text and background at zero and updates the text. The text layer then
 * recomputes its text rectangle, which updateBounds pads with four resource offsets to size the
 * background. The text layer keeps a right-aligned box of at least a minimum width, so the badge
 * grows leftwards as digits are added.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.my.mail.R;

public class CounterDrawable extends LayerDrawable {
    /**
     * Pixel padding added around the text rectangle to get the background layer's bounds.
     */
    private final int leftOffset;
    private final int topOffset;
    private final int rightOffset;
    private final int bottomOffset;

    public CounterDrawable(Context context) {
        super(createLayers(context));

        Resources resources = context.getResources();
        leftOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_left_offset);
        topOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_top_offset);
        rightOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_right_offset);
        bottomOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_bottom_offset);
    }

    private void updateBounds() {
        // Relies on the text layer having already computed its rectangle, which happens in that
        // layer's setBounds.
        getBackgroundDrawable().setBounds(getPaddedBounds());
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // LayerDrawable.setBounds passes the bounds to every layer, including the text layer,
        // which recomputes its text rectangle; only after that can the background be sized from
        // it.
        super.setBounds(left, top, right, bottom);
        updateBounds();
    }

    private Rect getPaddedBounds() {
        Rect rect = new Rect();
        // Rounds the float text rectangle to whole pixels before padding; for example, left 10.4
        // becomes 10, and with leftOffset 4 the background starts at 6.
        getCounterTextDrawable().getTextRectF().round(rect);
        rect.set(rect.left - leftOffset,
                rect.top - topOffset,
                rect.right + rightOffset,
                rect.bottom + bottomOffset);
        return rect;
    }

    private CounterTextDrawable getCounterTextDrawable() {
        // Layer indices follow the array order in createLayers: 0 is the icon, 1 the background
        // and 2 the text.
        return (CounterTextDrawable) getDrawable(2);
    }

    private Drawable getBackgroundDrawable() {
        return getDrawable(1);
    }

    public void setCount(long count) {
        // A zero count makes both the background and the text fully transparent while the icon
        // layer stays as it is; any other value, negatives included, is fully opaque.
        final int alpha = alphaForCount(count);
        getCounterTextDrawable().setAlpha(alpha);
        getBackgroundDrawable().setAlpha(alpha);
        // The text layer's setCount re-runs its setBounds with the stored outer area, because the
        // text width depends on the digits; updateBounds then resizes the background to match.
        getCounterTextDrawable().setCount(count);
        updateBounds();
        invalidateSelf();
    }

    private int alphaForCount(long count) {
        return (count == 0) ? 0 : 255;
    }

    /**
     * Static because it runs as the argument of the super constructor call, before any instance
     * field is set.
     */
    private static Drawable[] createLayers(Context context) {
        Resources resources = context.getResources();
        return new Drawable[]{
                resources.getDrawable(R.drawable.ic_action_drawer_normal),
                resources.getDrawable(R.drawable.counter_round_rect),
                new CounterTextDrawable(context)
        };
    }

    /**
     * Draws the count text. getBounds() holds only the computed text box, while the full area
     * passed to setBounds is kept in the bounds field so the box can be recomputed when the count
     * changes.
     */
    private static class CounterTextDrawable extends Drawable {
        private long count;
        /**
         * Outer area last passed to setBounds, as distinct from getBounds(), which holds the
         * shrunk text box.
         */
        private final Rect bounds = new Rect();
        /**
         * Float text box reused across calls and read by the enclosing drawable through
         * getTextRectF.
         */
        private final RectF textRect = new RectF();
        private final TextPaint textPaint;
        private final int minWidth;
        private final int textTopOffset;


        public CounterTextDrawable(Context context) {
            final Resources resources = context.getResources();
            textPaint = new TextPaint();
            configurePaint(resources);
            minWidth = resources.getDimensionPixelSize(R.dimen.top_bar_counter_min_width);
            textTopOffset = resources.getDimensionPixelSize(R.dimen.counter_text_top_offset);
        }

        private void configurePaint(Resources resources) {
            textPaint.setFakeBoldText(true);
            textPaint.setAntiAlias(true);
            textPaint.setColor(resources.getColor(R.color.counter_text));
            textPaint.setTextSize(resources.getDimension(R.dimen.counter_text_size));
        }

        private void drawText(Canvas canvas) {
            final String text = getCountText();
            // The layout is as wide as the text box and centres the text in it, so a single digit
            // such as 5 sits in the middle of a box that is minWidth wide.
            final StaticLayout staticLayout = new StaticLayout(
                    text,
                    getTextPaint(),
                    getBounds().width(),
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f, 1.0f, false);
            canvas.save();
            // StaticLayout draws from (0,0), so the origin is moved to the text box's top-left
            // corner first.
            canvas.translate(getBounds().left, getBounds().top);
            staticLayout.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Stores the outer area first so setCount can recompute the box later; the box, not
            // the outer area, becomes getBounds().
            setRect(left, top, right, bottom);
            final Rect textRect = computeTextRect(left, top, right, bottom);
            super.setBounds(textRect.left, textRect.top, textRect.right, textRect.bottom);
        }

        private void setRect(int left, int top, int right, int bottom) {
            bounds.set(left, top, right, bottom);
        }

        private Rect computeTextRect(float left, float top, float right, float bottom) {
            final String text = getCountText();
            final float textWidth = getTextPaint().measureText(text, 0, text.length());
            // Height runs from the font's ascent to its descent, so it does not depend on which
            // digits are shown.
            final float textHeight = getTextPaint().descent() - getTextPaint().ascent();

            textRect.right = right;
            textRect.top = getTextTopOffset() + top;
            textRect.bottom = textRect.top + textHeight;
            // Right-aligned: left is right minus the larger of minWidth and the measured width;
            // for example, right 100, minWidth 20 and text width 30 give left 70.
            textRect.left = textRect.right - (getMinWidth() > textWidth ? getMinWidth() : textWidth);

            Rect textBounds = new Rect();
            textRect.round(textBounds);

            return textBounds;
        }

        @Override
        public void draw(Canvas canvas) {
            drawText(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            getTextPaint().setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            getTextPaint().setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        private TextPaint getTextPaint() {
            return textPaint;
        }

        private String getCountText() {
            // Counts above 99 are shown as 99+, which caps the text width at three characters.
            return (getCount() > 99) ? "99+" : String.valueOf(getCount());
        }

        private long getCount() {
            return count;
        }

        private int getMinWidth() {
            return minWidth;
        }

        private int getTextTopOffset() {
            return textTopOffset;
        }

        private RectF getTextRectF() {
            return textRect;
        }

        private void setCount(long count) {
            this.count = count;
            // Drawable.setBounds(Rect) calls the overridden four-int setBounds, which recomputes
            // the text box for the new text inside the saved outer area.
            setBounds(bounds);
        }
    }
}
