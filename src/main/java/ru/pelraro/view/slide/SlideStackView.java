/*
 * Lays out adapter pages as stacked children and moves them all by one integer, scroll, which
 * every path changes through setScroll. Drags add the finger's horizontal movement, snap
 * animations feed the scroller's current x from computeScroll, and jumps set the value directly.
 * setScroll clamps the value, lays the pages out again, redraws and reports the page under the
 * stack to the listener. onInterceptTouchEvent decides whether a horizontal gesture belongs to the
 * stack or to a scrollable view inside a page, and settle picks the page to snap to when the
 * finger lifts.
 */
package ru.pelraro.view.slide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A stack of pages, one per adapter position, in child order. Page 0 fills the view; every
 * further page slides in from the left over the pages below it and, once shown, leaves the
 * adapter's offset of the page below uncovered on the right. The user drags pages in (to the
 * right) and out (to the left); showNext and showPrevious do the same by code.
 */
public class SlideStackView extends ViewGroup {

    /**
     * Snap animation length in milliseconds, used both for moves made by code and for settling
     * after a drag.
     */
    private static final int SNAP_DURATION = 250;

    private SlideStackFragmentAdapter adapter;
    /**
     * Read from the adapter once in setAdapter and indexed by position; positions past its end
     * draw no background.
     */
    private Drawable[] backgrounds = new Drawable[0];
    private OnPageChangeListener pageChangeListener;
    private final SlideScroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;

    /**
     * Pixels the stack has been pulled in: position p is shown when it equals the summed widths
     * of pages 1 to p.
     */
    private int scroll;
    /**
     * Position last chosen by showNext, showPrevious or settle; it stays unchanged while a drag
     * moves the live scroll.
     */
    private int currentPosition;

    /**
     * True while the stack owns the current gesture; set by startDrag, or on a touch that lands
     * while an animation is running.
     */
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * Finger x at the last applied move, so that each move adds only the movement since then.
     */
    private float lastX;
    private VelocityTracker velocityTracker;

    public SlideStackView(Context context) {
        this(context, null);
    }

    public SlideStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new SlideScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        setWillNotDraw(false);
    }

    public interface OnPageChangeListener {
        /**
         * @param position      the highest page that is fully shown
         * @param offsetPixels  how far the page above it has come in
         */
        void onPageScrolled(int position, float offsetPixels);

        void onPageSelected(int position);
    }

    /**
     * Shows the adapter's pages, starting at page 0; null lets go of the current adapter.
     */
    public void setAdapter(SlideStackFragmentAdapter adapter) {
        this.adapter = adapter;
        // Stops any running snap so that it cannot move the new pages with a scroll meant for the
        // old ones.
        scroller.forceFinished(true);
        scroll = 0;
        currentPosition = 0;
        if (adapter == null) {
            backgrounds = new Drawable[0];
            return;
        }
        // Every page is created up front and in position order, so child i is page i, as
        // measuring, layout and drawing assume.
        backgrounds = new Drawable[adapter.getCount()];
        for (int i = 0; i < backgrounds.length; i++) {
            backgrounds[i] = adapter.getBackground(i);
            adapter.instantiateItem(this, i);
        }
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void showNext(boolean animate) {
        // Does nothing at the last page, and nothing with no adapter, since the count is then 0
        // and the bound is -1.
        if (currentPosition < getPageCount() - 1) {
            setCurrentPosition(currentPosition + 1, animate);
        }
    }

    public void showPrevious(boolean animate) {
        if (currentPosition > 0) {
            setCurrentPosition(currentPosition - 1, animate);
        }
    }

    private int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void setCurrentPosition(int position, boolean animate) {
        // The listener hears onPageSelected only for a real change, and only after the move has
        // started; asking for the current page just snaps back to it.
        boolean changed = position != currentPosition;
        currentPosition = position;
        scrollTo(scrollOf(position), animate);
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    private void scrollTo(int target, boolean animate) {
        scroller.forceFinished(true);
        // Before the first layout the width is 0 and there is nothing to animate, so the scroll is
        // set at once.
        if (animate && getWidth() > 0) {
            scroller.startScroll(scroll, 0, target - scroll, 0, SNAP_DURATION);
            // Each animation frame calls computeScroll, which passes the scroller's x into
            // setScroll until the scroller finishes.
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            setScroll(target);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setScroll(scroller.getCurrX());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void setScroll(int value) {
        // Clamped to 0..scrollOf(last page): three 1000-pixel pages allow 0 to 2000, so 2500
        // becomes 2000; with no adapter the range is 0..0.
        scroll = Math.max(0, Math.min(value, scrollOf(getPageCount() - 1)));
        layoutPages();
        invalidate();
        if (pageChangeListener != null) {
            int position = 0;
            // position becomes the highest page whose scroll has been reached; at 1300 with
            // 1000-pixel pages it is 1, and the offset passed is 300.
            while (position < getPageCount() - 1 && scrollOf(position + 1) <= scroll) {
                position++;
            }
            pageChangeListener.onPageScrolled(position, scroll - scrollOf(position));
        }
    }

    /**
     * The scroll at which a position is shown.
     */
    private int scrollOf(int position) {
        int result = 0;
        // Page 0 never moves, so its width is not counted; the sum grows with the position and is
        // recomputed on every call.
        for (int i = 1; i <= position; i++) {
            result += getPageWidth(i);
        }
        return result;
    }

    private int getPageWidth(int position) {
        int offset = adapter == null || position >= getPageCount() ? 0 : adapter.getOffset(position);
        // The view width less the adapter's offset for that position, never below 0; a position
        // outside the adapter counts as full width.
        return Math.max(0, getMeasuredWidth() - offset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            // Child i is measured with the width of position i, which is why children must be in
            // adapter order.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getPageWidth(i), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize changes page widths, so any running animation is dropped and the scroll jumps
        // to where the current position now lies; the layout that follows places the pages.
        scroller.forceFinished(true);
        scroll = scrollOf(currentPosition);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPages();
    }

    /**
     * Page 0 stays in place; page i has come in by as much of the scroll as lies past the pages
     * below it.
     */
    private void layoutPages() {
        int height = getMeasuredHeight();
        int before = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int left = 0;
            if (i > 0) {
                // How much of page i has come in: the scroll past the widths below it, clamped to
                // 0..width. With widths of 1000 and a scroll of 1300, page 1 shows 1000 (left 0)
                // and page 2 shows 300 (left -700).
                int shown = Math.max(0, Math.min(width, scroll - before));
                left = shown - width;
                before += width;
            }
            child.layout(left, 0, left + width, height);
        }
    }

    public Rect getChildRect(View child) {
        return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect childRect = getChildRect(child);
            // A page laid fully out to the left ends at x 0 and does not intersect the view, so it
            // is skipped together with its background. This method replaces the default child
            // drawing, so only pages that pass this test are drawn.
            if (child.getVisibility() == VISIBLE && Rect.intersects(childRect, new Rect(0, 0, getWidth(), getHeight()))) {
                drawChildArea(canvas, i, childRect);
            }
        }
    }

    /**
     * Draws page i, with its background, inside childRect only.
     */
    protected void drawChildArea(Canvas canvas, int index, Rect childRect) {
        View child = getChildAt(index);
        canvas.save();
        // Clipping to the page keeps its background and its content from spilling over the pages
        // below.
        canvas.clipRect(childRect);
        Drawable background = index < backgrounds.length ? backgrounds[index] : null;
        if (background != null) {
            background.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            background.draw(canvas);
        }
        drawChild(canvas, child, getDrawingTime());
        canvas.restore();
    }

    /**
     * Whether the view can itself scroll by dx; the view passed with checkV false is not asked.
     */
    protected boolean canScrollHorizontally(View child, boolean checkV, int dx) {
        // Negated because a finger moving right (positive dx) needs the inner view to scroll
        // toward its start, which is direction -dx.
        return checkV && ViewCompat.canScrollHorizontally(child, -dx);
    }

    private boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Children are tried from the top of the z-order down, and the point is moved into
            // each child's coordinates, counting the parent's own scroll.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + v.getScrollX() - child.getLeft();
                int cy = y + v.getScrollY() - child.getTop();
                if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
                        && canScroll(child, true, dx, cx, cy)) {
                    return true;
                }
            }
        }
        // Reached when no child under the point can scroll. The view itself then answers, except
        // the page at the top of the walk, which checkV false leaves out.
        return canScrollHorizontally(v, checkV, dx);
    }

    /**
     * The topmost page under the point.
     */
    private View pageAt(int x, int y) {
        // Later children lie over earlier ones, so the search starts from the last child.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getChildRect(child).contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With fewer than two pages there is nowhere to move, so gestures go to the pages.
        if (getPageCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch that lands during a snap animation is taken as a drag straight away.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A drag starts only once horizontal travel past the touch slop outweighs vertical
                // travel, and only if nothing under the first touch can scroll that way; a null
                // page means the touch hit no page.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    View page = pageAt((int) downX, (int) downY);
                    if (page == null || !canScroll(page, false, (int) dx,
                            (int) downX - page.getLeft(), (int) downY - page.getTop())) {
                        startDrag(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the pages, and the child that had it
        // receives a cancel.
        return dragging;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        scroller.forceFinished(true);
        // Resetting lastX here avoids a jump by the slop distance on the first applied move.
        lastX = ev.getX();
        // Keeps ancestors such as scrolling parents from taking the gesture mid-drag.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getPageCount() < 2) {
            return false;
        }
        if (velocityTracker == null) {
            // Obtained lazily and recycled on up or cancel, so every gesture starts with a fresh
            // tracker.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that arrives here without an intercepted drag starts one once the x
                // travel alone passes the slop.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev);
                }
                if (dragging) {
                    // Moving right raises scroll and pulls the next page in; setScroll clamps at
                    // both ends.
                    setScroll(scroll + (int) (ev.getX() - lastX));
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Units of 1000 give pixels per second, the same units as minimumVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    settle(velocityTracker.getXVelocity());
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Always claims the event so that the rest of the gesture keeps coming here.
        return true;
    }

    /**
     * After a drag: a fling goes on to the next page in its direction, a slow release goes to
     * the nearest page.
     */
    private void settle(float velocity) {
        int position = 0;
        while (position < getPageCount() - 1 && scrollOf(position + 1) <= scroll) {
            position++;
        }
        int target;
        if (Math.abs(velocity) > minimumVelocity) {
            // A fast fling right goes on to the next page only if some of it is already in; a fast
            // fling left falls back to position. With widths of 1000 and a scroll of 1300, these
            // give 2 and 1.
            target = velocity > 0 && scroll > scrollOf(position) ? position + 1 : position;
        } else {
            int next = Math.min(position + 1, getPageCount() - 1);
            // A slow release moves on only past half the next page's width, so 1300 stays at 1 and
            // 1600 goes to 2; at the last page next equals position, so it stays.
            target = scroll - scrollOf(position) > (scrollOf(next) - scrollOf(position)) / 2 ? next : position;
        }
        setCurrentPosition(target, true);
    }
}
