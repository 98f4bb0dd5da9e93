/*
 * Draws section header drawables over a RecyclerView. The header of the first visible item stays
 * pinned at the top and is pushed upward as the next section's first item nears the top. Each
 * later section start gets its header and a divider above it, with top offset reserved for that
 * divider. Header ids come from HeaderProvider; a negative id means the item has no header.
 * Drawables are cached per id.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final HeaderProvider adapter;
    /**
     * Keyed by header id and never cleared, so the provider is asked once per id even if its
     * drawable later changes.
     */
    private final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    public StickyHeaderDecoration(HeaderProvider adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildPosition(view);
        // Position 0 never gets the divider offset, even when it starts the first section.
        if(position > 0) {
            if(isHeaderPosition(position)) {
                outRect.top = adapter.getDividerDrawable().getIntrinsicHeight();
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Nothing is drawn while the list has no children or the provider has no items.
        if(parent.getChildCount() > 0 && adapter.getItemCount() > 0) {
            drawHeaders(c, parent);
            drawSeparators(c, parent);
        }
    }

    private void drawHeaders(Canvas c, RecyclerView parent) {
        final View firstView = parent.getChildAt(0);
        final int firstPosition = parent.getChildPosition(firstView);
        if( adapter.getHeaderId(firstPosition) >= 0 ) {
            final Drawable drawable = getHeaderDrawable(parent, firstPosition);
            // The drawable's right edge is aligned with the item's right edge. dy clamps the
            // item's top at 0 and adds the drawable height, so the header stays on screen while
            // the first item scrolls off.
            final int dx = firstView.getRight() - drawable.getBounds().width();
            int dy = Math.max(firstView.getTop(), 0) + drawable.getBounds().height();
            // Push the sticky header up while the next header approaches it
            View stickyView = findStickyView(parent);
            if(stickyView != null) {
                int headerPosition = parent.getChildPosition(stickyView);
                // Example: the next view's decorated top is 40 and the first view is 100 tall,
                // giving -60, which lifts the pinned header 60 pixels. At a top of 120 the value
                // is 20, and there is no shift.
                int topMostPosition = parent.getLayoutManager().getDecoratedTop(stickyView) - firstView.getHeight();
                if(headerPosition > 0 && isHeaderPosition(headerPosition) && topMostPosition < 0) {
                    dy += topMostPosition;
                }
            }
            drawDrawable(c, drawable, dx, dy);
        }
    }

    private void drawSeparators(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        // Starts at 1 because the header of child 0 is drawn by drawHeaders.
        for(int i = 1; i < childCount; i++) {
            final View view = parent.getChildAt(i);
            final int position = parent.getChildPosition(view);
            if( isHeaderPosition(position) ) {
                final Drawable drawable = getHeaderDrawable(parent, position);
                drawDrawable(
                        c, drawable,
                        view.getRight() - drawable.getBounds().width(), view.getTop() + drawable.getBounds().height()
                );
                final Drawable divider = adapter.getDividerDrawable();
                // The divider spans from x 0 to the item's right edge at its intrinsic height. It
                // is drawn just above the item, into the gap reserved by getItemOffsets.
                divider.setBounds(0, 0, view.getRight(), divider.getIntrinsicHeight());
                drawDrawable(
                        c, divider, 0, view.getTop() - divider.getIntrinsicHeight()
                );
            }
        }
    }

    private void drawDrawable(Canvas c, Drawable drawable, int dx, int dy) {
        // save and restore keep the translation from carrying over to later draws on the same
        // canvas.
        c.save();
        c.translate(dx, dy);
        drawable.draw(c);
        c.restore();
    }

    private View findStickyView(RecyclerView parent) {
        for(int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // Returns the first child whose decorated top lies strictly below the parent's top
            // edge.
            if(parent.getLayoutManager().getDecoratedTop(view) > 0)
                return view;
        }
        return null;
    }

    public Drawable getHeaderDrawable(RecyclerView parent, int position) {
        final int key = adapter.getHeaderId(position);
        Drawable drawable = drawableCache.get(key);
        if(drawable == null) {
            drawable = adapter.getHeaderDrawable(position);
            drawableCache.put(key, drawable);
        }
        return drawable;
    }

    private boolean isHeaderPosition(int position) {
        // The first position with a non-negative id counts even at position 0, because this test
        // comes before the range check. Any other position needs an id of 0 or more, must lie
        // inside 1..count-1 and must differ from the previous position's id. With ids 3,3,5,
        // position 2 is a header and position 1 is not.
        if(findFirstHeaderPosition() == position) {
            return true;
        } else if(adapter.getHeaderId(position) < 0) {
            return false;
        } else if(position <= 0 || position >= adapter.getItemCount()) {
            return false;
        } else if(adapter.getHeaderId(position) == adapter.getHeaderId(position-1)) {
            return false;
        }
        return true;
    }

    private int findFirstHeaderPosition() {
        // Scans from position 0 on every call, so the cost grows with the item count.
        for(int i = 0; i < adapter.getItemCount(); i++) {
            if(adapter.getHeaderId(i) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Supplies per-position header ids and drawables, the divider drawn above each later section
     * start, and the item count used for range checks.
     */
    public interface HeaderProvider {
        public int getHeaderId(int position);

        public Drawable getHeaderDrawable(int position);

        public Drawable getDividerDrawable();

        int getItemCount();
    }
}
