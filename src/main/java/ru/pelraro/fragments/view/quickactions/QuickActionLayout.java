/*
 * Shows a horizontal row of quick-action views sized by a scroll offset. Views are taken from the
 * adapter's pool as the offset grows past the total child width, and returned to it as the offset
 * shrinks. Children are measured at a fixed item width and laid out right to left from the right
 * edge. Tapping one dismisses the parent QuickActionView and then runs the QuickAction stored in
 * the child's tag. Callers set the adapter and item width first, then call setScrollOffset
 * followed by updateChildren.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "QuickActionLayout")
public class QuickActionLayout extends ViewGroup {

    private static final Log LOG = Log.forClass(QuickActionLayout.class);

    private QuickActionAdapter adapter;
    private int scrollOffset;
    private int itemWidth;
    private boolean measured;

    public QuickActionLayout(Context context) {
        this(context, null);
    }

    public QuickActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout draws nothing of its own; its children are still drawn by the normal
        // dispatch.
        this.setWillNotDraw(true);
    }

    public void setAdapter(QuickActionAdapter adapter) {
        this.adapter = adapter;
    }

    void updateChildren() {
        // A zero offset with no child width means nothing is shown and nothing needs to change.
        if (scrollOffset != 0 || getChildrenWidth() != 0) {
            int offset;
            if (getChildCount() == 0) {
                offset = 0;
            } else {
                // A negative offset means the children are wider than the scrolled distance, and a
                // positive one means there is still room to fill.
                offset = scrollOffset - getChildrenWidth();
            }

            // Children are removed only when the excess is at least the width of the last child.
            // Example: offset 80 with two 100-wide children gives -120, the last child is removed,
            // and the remaining 100 px still covers the 80.
            if (offset < 0 && Math.abs(offset) >= getChildAt(getChildCount() - 1).getMeasuredWidth()) {
                int stillToRemove = Math.abs(offset) - getChildAt(getChildCount() - 1).getMeasuredWidth();

                while (stillToRemove >= 0) {
                    removeItem(getChildCount() - 1);
                    if (getChildCount() != 0) {
                        stillToRemove -= getChildAt(getChildCount() - 1).getMeasuredWidth();
                    } else {
                        break;
                    }
                }
                requestLayout();
            } else if (offset >= 0) {
                // Items are added until the children are wider than the offset or the adapter runs
                // out. Example: offset 250 with two 100-wide children adds a third, then stops at
                // -50. An exact fit at 200 also adds one.
                while (offset >= 0 && adapter.getCount() > getChildCount()) {
                    addItem(getChildCount());
                    offset = scrollOffset - getChildrenWidth();
                }
                requestLayout();
            }
            invalidate();
        }
    }

    private void addItem(int index) {
        View convertView = adapter.getViewPool().obtainView();
        adapter.bindView(convertView, index);
        attachClickListener(convertView);
        // A pooled view that was never measured is measured unconstrained, so getChildrenWidth
        // counts it before the next measure pass.
        if (convertView.getMeasuredWidth() == 0) {
            convertView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        addView(convertView);
    }

    private void attachClickListener(final View child) {
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent must be a QuickActionView, and the child's tag must hold a
                // MailsAbstractFragment.QuickAction. The tap dismisses first and then runs the
                // action.
                QuickActionView qav = (QuickActionView)getParent();
                qav.dismiss();
                ((MailsAbstractFragment.QuickAction) child.getTag()).onClick(child);
            }
        });
    }

    private void removeItem(int index) {
        View child = getChildAt(index);
        removeView(child);
        // The view is detached before it goes back to the pool, so it can be reused.
        adapter.getViewPool().releaseView(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        for (int childCounter = 0, count = getChildCount(); childCounter < count; childCounter++) {
            // Every child is forced to exactly itemWidth and may be at most as tall as this
            // layout.
            int childMeasureSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            View child = getChildAt(childCounter);
            child.measure(childMeasureSpec, childHeightSpec);
        }

        int calculatedWidth = 0;
        for (int childCount = 0, count = getChildCount(); childCount < count; childCount++) {
            calculatedWidth += getChildAt(childCount).getMeasuredWidth();
        }
        // && binds tighter than ||. EXACTLY takes the parent width, AT_MOST takes the smaller of
        // the two, and UNSPECIFIED takes the children's total.
        int measuredWidth = parentMode == MeasureSpec.EXACTLY || parentMode == MeasureSpec.AT_MOST && calculatedWidth > parentWidth ? parentWidth : calculatedWidth;
        setMeasuredDimension(measuredWidth, maxHeight);
        // Set on the first measure and never cleared.
        measured = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int layoutHeight = b - t;
        int layoutWidth = r - l;
        // Slack between the given width and the measured width, spread over the children as a
        // right-side margin.
        float odd = layoutWidth - getMeasuredWidth();
        // children are placed right to left, each one ending where the previous one starts
        for (int i = 0; i < childCount; i++) {
            // layoutWidth becomes the running right edge, so each child ends where the previous
            // one starts.
            layoutWidth = layoutChild(0, layoutHeight, odd, layoutWidth, i);
        }

    }

    private int layoutChild(int lastRight, int layoutHeight, float odd, int layoutWidth, int i) {
        View child = getChildAt(i);
        // The height is capped by the child's measured width, so each item is no taller than it is
        // wide.
        int childHeight = Math.min(layoutHeight, child.getMeasuredWidth());
        // Example: a 400 px layout measured at 300 with 3 children gives odd 100, and the first
        // child ends at round(400 - 16.67) = 383.
        int right = Math.round(layoutWidth - odd / getChildCount() / 2);
        int left = right - child.getMeasuredWidth();
        // onLayout always passes 0 for lastRight, so this just centers the child vertically.
        int top = Math.abs(layoutHeight - childHeight) / 2 + lastRight;
        int firstBottom = top + childHeight;
        child.layout(left, top, right, firstBottom);
        return child.getLeft();
    }

    public void setScrollOffset(float scrollOffset) {
        // Truncated to whole pixels; it takes effect at the next updateChildren call.
        this.scrollOffset = (int)scrollOffset;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    private int getChildrenWidth() {
        int res = 0;
        for (int i = 0; i < getChildCount(); i++) {
            res += getChildAt(i).getMeasuredWidth();
        }
        return res;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public boolean isMeasured() {
        return measured;
    }
}
