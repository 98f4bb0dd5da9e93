/*
 * Hosts a single child and adds drag-to-select over it. While a gesture moves mostly sideways past
 * the touch slop, touches are intercepted and each item the finger reaches is selected or
 * deselected through a QuickSelectable. Whether it selects or deselects is decided once, at drag
 * start, from the state of the item under the finger. Vertical movement past the slop, or a nested
 * child that can scroll horizontally under the finger, cancels selection for the rest of the
 * gesture so the child gets the touches. Without a QuickSelectable or a child nothing is
 * intercepted or handled.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MultiSelectGridView")
public class MultiSelectGridView extends ViewGroup {

    private final static Log LOG = Log.forClass(MultiSelectGridView.class);

    private final int touchSlop;
    /**
     * Pointer whose coordinates are tracked; replaced by another pointer when it lifts.
     */
    private int activePointerId;

    /**
     * NONE between gestures; set to SELECT or DESELECT when a drag starts and applied to each new
     * item in onTouchEvent.
     */
    private SelectAction action = SelectAction.NONE;

    private boolean isDragging;
    /**
     * Once set, no further events of this gesture are intercepted; cleared on the next down, up or
     * cancel.
     */
    private boolean selectionCancelled;

    private float downY, downX;
    /**
     * Item the action was last applied to, so an item is handled once while the finger stays on
     * it; reset to -1 when the gesture ends.
     */
    private long lastItemId;

    private QuickSelectable quickSelectable;

    public MultiSelectGridView(Context context) {
        this(context, null);
    }

    public MultiSelectGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public MultiSelectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (quickSelectable == null || getChildCount() == 0) {
            return false;
        }
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            // Gesture end resets all drag state and lets the event pass to the child.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isDragging = false;
                selectionCancelled = false;
                this.action = SelectAction.NONE;
                return false;
            }
            case MotionEvent.ACTION_DOWN:
                break;
            // For moves and other events, an active drag keeps intercepting and a cancelled
            // gesture stays with the child, skipping the checks below.
            default: {
                if(isDragging) return true;
                if (selectionCancelled) return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Distances are measured from this down point, not from the previous event.
                downX = ev.getX();
                downY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isDragging = false;
                selectionCancelled = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                final int pointerIndex;
                if(activePointerId==-1) break;
                pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float dx = x - downX;
                final float adx = Math.abs(dx);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float ady = Math.abs(y - downY);
                // Any sideways movement first asks whether a child under the finger can scroll
                // that way; if so selection is cancelled so that child can scroll.
                if(!(dx==0)) {
                    if (canScrollChild(this, false, (int) dx, (int) x, (int) y)) {
                        cancelSelection();
                        return false;
                    }
                }
                // A drag needs horizontal travel past the slop with vertical travel under 0.4 of
                // it, about 22 degrees from horizontal. E.g. slop 16, adx 30: ady 10 starts a drag
                // (12 > 10), ady 14 keeps waiting, ady 17 cancels.
                if(adx > touchSlop && 0.4f * adx > ady) {
                    isDragging = true;
                    this.action = resolveAction(x, y);
                } else if (ady > touchSlop) {
                    cancelSelection();
                }
        }
        return isDragging;
    }

    private void cancelSelection() {
        selectionCancelled = true;
        action=SelectAction.NONE;
    }

    /**
     * Walks children topmost first, translating the point into each child's coordinates including
     * scroll offsets, and recurses into the child under the point. checkV is false only for the
     * starting view, so that view never counts itself.
     */
    protected boolean canScrollChild(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScrollChild(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return canScrollHorizontally(v, checkV, dx);
    }

    /**
     * When the tracked pointer lifts, tracking moves to index 1 if it was at index 0, otherwise to
     * index 0, a pointer still down.
     */
    private void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    /**
     * dx is finger displacement and content moves opposite to it, hence -dx.
     */
    protected boolean canScrollHorizontally(View v, boolean checkV, int dx) {
        return checkV && ViewHelper.canScrollHorizontally(v, -dx);
    }

    /**
     * On up or cancel the drag ends; otherwise the item under the tracked pointer is looked up and
     * the action applied once on entering each new item. Leaving and returning applies it again,
     * which changes nothing, since SELECT and DESELECT check the current state first.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        if (quickSelectable == null || getChildCount() == 0) {
            return false;
        }
        long itemId;
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                this.action = SelectAction.NONE;
                lastItemId = -1;
                return super.onTouchEvent(ev);
            }
        }
        itemId = getItemIdAt(ev);
        if (isNewItem(itemId)) {
            lastItemId = itemId;
            this.action.apply(quickSelectable, lastItemId);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Returns -1 if the tracked pointer is not in this event; coordinates are shifted by the
     * padding to match the child laid out at the padding offset.
     */
    private long getItemIdAt(MotionEvent ev) {
        assert (quickSelectable != null);
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
        if (pointerIndex < 0) {
            return -1;
        }
        final float x = MotionEventCompat.getX(ev, pointerIndex);
        final float y = MotionEventCompat.getY(ev, pointerIndex);
        return quickSelectable.getItemIdAt(x - getPaddingLeft(), y - getPaddingTop());
    }

    private boolean isNewItem(long itemId) {
        return itemId != -1 && lastItemId != itemId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, getDefaultSize gives the spec size, or 0 for UNSPECIFIED.
        final int w = getDefaultSize(0, widthMeasureSpec);
        final int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        if(getChildCount()!=0) {
            getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single child fills the area inside the padding, in this view's local coordinates.
        if(getChildCount()!=0) {
            final View child = getChildAt(0);
            final int left = getPaddingLeft(), top = getPaddingTop();
            final int right = r - l - getPaddingRight();
            final int bottom = b - t - getPaddingBottom();
            child.layout(left, top, right, bottom);
        }
    }

    /**
     * Each addView overload checks first, so none of them adds a second child.
     */
    @Override
    public void addView(@NonNull View child) {
        checkSingleChild();
        super.addView(child);
    }

    @Override
    public void addView(@NonNull View child, int index) {
        checkSingleChild();
        super.addView(child, index);
    }

    @Override
    public void addView(@NonNull View child, int width, int height) {
        checkSingleChild();
        super.addView(child, width, height);
    }

    @Override
    public void addView(@NonNull View child, LayoutParams params) {
        checkSingleChild();
        super.addView(child, params);
    }

    @Override
    public void addView(@NonNull View child, int index, LayoutParams params) {
        checkSingleChild();
        super.addView(child, index, params);
    }

    private void checkSingleChild() {
        if (getChildCount() > 0) {
            throw new IllegalStateException("can't add more than 1 child to this View Group implementations");
        }
    }

    /**
     * An item already selected makes the drag DESELECT; an unselected item or an empty spot makes
     * it SELECT.
     */
    private SelectAction resolveAction(float x, float y) {
        if (quickSelectable != null) {
            long itemId = quickSelectable.getItemIdAt(x - getPaddingLeft(), y - getPaddingTop());
            if (itemId != -1) {
                return quickSelectable.isSelected(itemId) ? SelectAction.DESELECT : SelectAction.SELECT;
            } else {
                return SelectAction.SELECT;
            }
        } else {
            throw new IllegalArgumentException("Quick selectable interface is null");
        }
    }

    /**
     * SELECT and DESELECT check the current state first, so repeated applies never toggle an item
     * back; NONE throws, so apply is meant only after a drag has set an action.
     */
    private enum SelectAction {
        SELECT {
            @Override
            void apply(QuickSelectable selectable, long itemId) {
                if (!selectable.isSelected(itemId))
                    selectable.select(itemId);
            }
        },
        DESELECT {
            @Override
            void apply(QuickSelectable selectable, long itemId) {
                if (selectable.isSelected(itemId))
                    selectable.deselect(itemId);
            }
        },
        NONE {
            @Override
            void apply(QuickSelectable selectable, long itemId) {
                throw new UnsupportedOperationException("don't do that");
            }
        };

        abstract void apply(QuickSelectable selectable, long itemId);
    }

    public void setQuickSelectable(QuickSelectable quickSelectable) {
        this.quickSelectable = quickSelectable;
    }

    /**
     * Coordinates are relative to the content area, padding removed; -1 means no item at that
     * point.
     */
    public interface QuickSelectable {

        public long getItemIdAt(float x, float y);

        public void select(long itemId);

        public void deselect(long itemId);

        public boolean isSelected(long itemId);
    }

    /**
     * Maps points to items through the AdapterView's visible children; subclasses supply select,
     * deselect and isSelected.
     */
    public static abstract class AdapterQuickSelectable implements QuickSelectable {

        private final AdapterView<?> adapterView;
        private int hitSlop;

        protected AdapterQuickSelectable(AdapterView<?> view) {
            adapterView = view;
            final float density = adapterView.getContext().getResources().getDisplayMetrics().density;
            // Ten density-independent pixels converted to pixels, e.g. 20 at density 2.
            hitSlop = Math.round(10 * density);
        }

        @Override
        public long getItemIdAt(float x, float y) {
            for (int i = 0; i < adapterView.getChildCount(); i++) {
                final View child = adapterView.getChildAt(i);
                if (isPointInChild(x, y, child)) {
                    return getItemId(child);
                }
            }
            return -1;
        }

        /**
         * The hit rect, in the AdapterView's coordinates, shrinks by hitSlop on each side, so
         * points near an item's edge or between items match nothing.
         */
        private boolean isPointInChild(float x, float y, View view) {
            final Rect hitRect = new Rect();
            view.getHitRect(hitRect);
            hitRect.inset(hitSlop, hitSlop);
            return hitRect.contains((int) x, (int) y);
        }

        /**
         * Uses the adapter's item id when ids are stable, otherwise the position, which can shift
         * as the data changes.
         */
        private long getItemId(View child) {
            final int pos = adapterView.getPositionForView(child);
            final boolean useId = adapterView.getAdapter() != null && adapterView.getAdapter().hasStableIds();
            return useId ? adapterView.getItemIdAtPosition(pos) : pos;
        }
    }
}
