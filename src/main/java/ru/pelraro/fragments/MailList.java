/*
 * A RecyclerView for mail rows that adds four behaviours. It shows or hides an empty view as the
 * adapter's item count changes, and it can intercept scroll gestures when a ScrollFilter allows
 * them. It draws shadows around runs of selected rows, and it keeps a LockableAdapter's updates
 * locked during layout and scrolling. setAdapter moves the data observer from the old adapter to
 * the new one. Rows are expected to be QuickActionView children whose first child is a
 * MailsItemView.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.LockableAdapter;
import ru.pelraro.fragments.view.MailsItemView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;

public class MailList extends RecyclerView {
    /**
     * One observer instance is kept so it can be unregistered from the same adapter it was
     * registered with.
     */
    private final AdapterDataObserver dataObserver = new AdapterChangeObserver();
    private final GestureDetector gestureDetector;

    private View emptyView;
    private ScrollFilter scrollFilter;
    private LayoutListener layoutListener;

    private Drawable topShadow;
    private Drawable bottomShadow;
    private int shadowHeight;

    public MailList(Context context) {
        this(context, null);
    }

    public MailList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailList(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        shadowHeight = getResources().getDimensionPixelSize(R.dimen.shadow_height);
        topShadow = getResources().getDrawable(R.drawable.shadow_list_top);
        bottomShadow = getResources().getDrawable(R.drawable.shadow_list_bottom);
        // Returning true from onScroll marks a scroll gesture for interception. With no filter
        // set, or with scrolling blocked, the detector never asks to intercept.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return scrollFilter != null && !scrollFilter.isScrollBlocked();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = super.onInterceptTouchEvent(event);
        // The detector is called first so it sees every event, including ones the superclass
        // already intercepts. The expression reduces to the detector's result or the superclass's
        // result.
        intercept = gestureDetector.onTouchEvent(event) && !intercept || intercept;
        return intercept;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean res = super.drawChild(canvas, child, drawingTime);
        if (child instanceof QuickActionView) {
            MailsItemView itemView = (MailsItemView) ((QuickActionView) child).getChildAt(0);
            if (itemView.isSelected()) {
                int idx = indexOfChild(child);
                // The top shadow is drawn only if the row above is unselected, and the bottom
                // shadow only if the row below is, so a run of selected rows is bracketed as one
                // block.
                if (!isItemSelectedAt(idx - 1)) {
                    topShadow.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + shadowHeight);
                    topShadow.draw(canvas);
                }
                if (!isItemSelectedAt(idx + 1)) {
                    bottomShadow.setBounds(child.getLeft(), child.getBottom() - shadowHeight, child.getRight(), child.getBottom());
                    bottomShadow.draw(canvas);
                }
            }
        }
        return res;
    }

    private boolean isItemSelectedAt(int idx) {
        // Indices outside the laid-out children, and children that are not a QuickActionView,
        // count as unselected. This gives shadows at the edges of a run and at the edges of the
        // screen.
        if (idx < 0 || idx >= getChildCount()) {
            return false;
        }
        View child = getChildAt(idx);
        if ((child instanceof QuickActionView)) {
            MailsItemView itemView = (MailsItemView) ((QuickActionView) child).getChildAt(0);
            return itemView.isSelected();
        }
        return false;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oAdapter = getAdapter();
        if (oAdapter != null) {
            oAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        // The adapter is read back from the superclass so the observer goes on exactly the adapter
        // now installed. A null adapter leaves no observer registered and shows the empty view.
        adapter = getAdapter();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        updateEmptyView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Adapter adapter = getAdapter();
        // Updates stay locked while the superclass lays out children and the layout listener runs.
        // The finally block unlocks them even if either throws, so every lock is paired with an
        // unlock.
        try {
            if (adapter != null && adapter instanceof LockableAdapter) {
                ((LockableAdapter) adapter).lockUpdates();
            }
            super.onLayout(changed, l, t, r, b);
            if (layoutListener != null) {
                layoutListener.onLayoutCompleted();
            }
        } finally {
            if (adapter != null && adapter instanceof LockableAdapter) {
                ((LockableAdapter) adapter).unlockUpdates();
            }
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        Adapter adapter = getAdapter();
        try {
            if (adapter != null && adapter instanceof LockableAdapter) {
                ((LockableAdapter) adapter).lockUpdates();
            }
            super.scrollBy(x, y);
        } finally {
            if (adapter != null && adapter instanceof LockableAdapter) {
                ((LockableAdapter) adapter).unlockUpdates();
            }
        }
    }

    public void setEmptyView(View emptyView) {
        // Only stores the view. Its visibility is next set by setAdapter or by a change in the
        // adapter's item count.
        this.emptyView = emptyView;
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(hasItems() ? View.GONE : View.VISIBLE);
        }
    }

    private boolean hasItems() {
        return getAdapter() != null && getAdapter().getItemCount() > 0;
    }

    public void setScrollFilter(ScrollFilter filter) {
        this.scrollFilter = filter;
    }

    public void setLayoutListener(LayoutListener listener) {
        this.layoutListener = listener;
    }

    public interface ScrollFilter {
        boolean isScrollBlocked();
    }

    public interface LayoutListener {
        void onLayoutCompleted();
    }

    /**
     * Only these three callbacks are overridden, and each one re-checks whether the list has
     * items.
     */
    private class AdapterChangeObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }
    }
}
