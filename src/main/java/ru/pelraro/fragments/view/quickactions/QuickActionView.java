/*
 * Shows a list row as two children, content at index 0 and a QuickActionLayout at index 1, and
 * lets the user swipe the content left to reveal the actions pinned at the right edge. scrollX is
 * the revealed width: onLayout shifts the content left by it, and drawChild clips the action
 * layout and its shadow to that strip. Touches pass from onInterceptTouchEvent and onTouchEvent
 * into a GestureDetector whose SwipeGestureListener calls handleScroll and handleFling. Releases
 * and flings start SlideScroller runs that ActionHandler advances one step per message through
 * onScrollStep. Each offset and step code is mirrored into a QuickActionScrollState, which
 * attachState can swap to carry a swipe across recycled rows, while SwipeListener hears when the
 * row passes half open or closes fully.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.mailapp.StyleableIds;
import ru.pelraro.util.log.Log;
import ru.pelraro.view.slide.SlideScroller;

@Log.LogConfig(level = Log.Level.OFF, tag = "QuickActions")
public class QuickActionView extends ViewGroup {
    static final Log LOG = Log.forClass(QuickActionView.class);
    /**
     * Total width of the current action source's items, used to measure a WRAP_CONTENT action
     * layout.
     */
    private int contentWidth;
    /**
     * Each animation step moves scrollX by the absolute change of the scroller from this value.
     */
    private float scrollPosition;
    private Drawable shadowDrawable;
    private int itemWidth;
    private int itemHeight;
    private int itemLayoutId;
    private int edgeWidth;
    private final int touchSlop;
    /**
     * Distance the content is shifted left, never negative: 0 is closed, the action layout's
     * measured width is fully open, larger values are overscroll.
     */
    private int scrollX;
    /**
     * Set by dismiss; cleared when scrollX reaches 0 or a new horizontal drag is intercepted.
     * While set, onTouchEvent ignores touches and a finished expand run does not snap back.
     */
    private boolean closing;
    private float downX;
    private float downY;
    private int pendingAction = -1;
    private QuickActionScrollState stateHolder;
    private SlideScroller slideScroller;
    private GestureDetector gestureDetector;
    private SwipeGestureListener scrollListener;
    private ActionHandler actionHandler;
    private QuickActionState pendingState;
    private SwipeListener swipeListener;
    /**
     * Becomes true once the row passes half the action width, so onOpen fires once per opening;
     * reset at scrollX 0.
     */
    private boolean opened;

    public QuickActionView(Context context) {
        this(context, null);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.quickActionsStyle);
    }

    /**
     * Each view starts with its own detector, scroller and handler wrapped in a default state;
     * attachState later swaps them for an item's.
     */
    public QuickActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyle(context, attrs, defStyle);
        scrollListener = new SwipeGestureListener();
        scrollListener.attach(this);
        gestureDetector = new GestureDetector(getContext(), scrollListener);
        // Long-press is off so a finger held still does not stop the detector from reporting later
        // scrolls.
        gestureDetector.setIsLongpressEnabled(false);
        slideScroller = new SlideScroller(getContext());
        // A horizontal drag must exceed this paging slop before the row takes over the gesture.
        touchSlop = ViewConfigurationCompat
                .getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
        actionHandler = new ActionHandler();
        actionHandler.attach(this);
        stateHolder = new QuickActionScrollState(this);
        setWillNotDraw(false);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // pass swipe to parent only if we're closed.
        if (direction > 0) {
            return true;
        } else {
            return isAnyOpen();
        }

    }

    private void readStyle(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs,
                    StyleableIds.Styleable.QuickActionView, defStyle, 0);
            // Defaults are raw pixel counts, since getDimensionPixelSize returns its default
            // unchanged when the attribute is missing.
            edgeWidth = a.getDimensionPixelSize(1, 50);
            itemWidth = a.getDimensionPixelSize(2, 88);
            itemHeight = a.getDimensionPixelSize(3, 64);
            itemLayoutId = a.getResourceId(4, R.layout.quick_action_element);
            shadowDrawable = a.getDrawable(5);
        } finally {
            if (a != null)
                a.recycle();
        }
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow rect spans the strip of width scrollX at the right edge; width 1080 and
        // scrollX 200 give a left edge of 880.
        if (child == getActionLayout()) {
            shadowDrawable.setBounds(getWidth() - scrollX, 0, getRight(),
                    child.getHeight());
            if (scrollX > 0) {
                shadowDrawable.draw(canvas);
            }
            // The action layout is drawn clipped to the same strip, so only the revealed part
            // shows while it slides in.
            try {
                canvas.save();
                canvas.clipRect(shadowDrawable.getBounds());
                return super.drawChild(canvas, child, drawingTime);
            } finally {
                canvas.restore();
            }
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    void scrollBy(int dX) {
        if (dX != 0) {
            scrollX += dX;
            // Clamping makes a close that overshoots stop at fully closed.
            scrollX = Math.max(scrollX, 0);
            stateHolder.setDistance(scrollX);
            getActionLayout().setScrollOffset(scrollX);
            updateActionContent();
            // With a 264 px action layout, onOpen fires once scrollX passes 132; onClose fires
            // each time a nonzero move lands on 0.
            if (scrollX > getChildAt(1).getMeasuredWidth() / 2 && !opened) {
                notifyListener(true);
                opened = true;
            } else if (scrollX == 0) {
                notifyListener(false);
                closing = false;
                opened = false;
            }
            requestLayout();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same fraction of the width scrolled. The ratio is multiplied by the new width
        // before the int cast, so a partial scroll keeps its position.
        if (oldw != w && w != 0) {
            // Example: scrollX 200 at old width 1000 becomes 240 at width 1200, a scrollBy(40).
            scrollBy((int) ((((float) scrollX + 0) / (float) oldw) * w)
                    - scrollX);
        }
    }

    private void notifyListener(boolean open) {
        if (swipeListener != null) {
            if (open) {
                swipeListener.onOpen();
            } else {
                swipeListener.onClose();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // The action layout needs the item width before it is measured.
        getActionLayout().setItemWidth(itemWidth);
        // Exactly two children are read below; each is measured by its layout width: fixed, full
        // row, or for WRAP_CONTENT the row width for the content and contentWidth for the actions,
        // with itemHeight only as a hint.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getLayoutParams().width > 0) {
                v.measure(MeasureSpec.makeMeasureSpec(
                        v.getLayoutParams().width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight,
                                MeasureSpec.UNSPECIFIED));
            } else if (v.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
                v.measure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        itemHeight, MeasureSpec.UNSPECIFIED));
            } else if (v.getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
                v.measure(MeasureSpec.makeMeasureSpec(i == 0 ? width
                        : contentWidth, MeasureSpec.EXACTLY), MeasureSpec
                        .makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            }
        }
        // re-measure the shorter child so both children share the taller height
        int maxHeight = Math.max(getChildAt(1).getMeasuredHeight(), getChildAt(
                0).getMeasuredHeight());

        if (getChildAt(1).getMeasuredHeight() > getChildAt(0)
                .getMeasuredHeight()) {
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(getChildAt(0)
                            .getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        } else if (getChildAt(1).getMeasuredHeight() < getChildAt(0)
                .getMeasuredHeight()) {
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(getChildAt(1)
                            .getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }

        // The row takes the full offered width whatever the spec mode.
        setMeasuredDimension(width, maxHeight);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        QuickActionState savedState = new QuickActionState(superState);
        // Only whether the row was open is saved; the exact offset and any running animation are
        // not.
        savedState.opened = isAnyOpen();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof QuickActionState) {
            QuickActionState savedState = (QuickActionState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            if (savedState.opened) {
                // Before the first measure the action width is unknown, so opening waits for
                // onLayout.
                if (!getActionLayout().isMeasured()) {
                    pendingState = savedState;
                } else {
                    // Relative move by the action width, which fully opens a row that was closed.
                    scrollBy(getActionLayout().getMeasuredWidth());
                }
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (pendingState != null) {
            scrollBy(getActionLayout().getMeasuredWidth());
            pendingState = null;
        }
        final View leftView = getChildAt(0);
        final int leftWidth = leftView.getMeasuredWidth();
        final int leftHeight = leftView.getMeasuredHeight();
        // Example: scrollX 200 places 1080 px content at -200 to 880.
        leftView.layout(-scrollX, 0, leftWidth - scrollX, leftHeight);
        final View rightView = getChildAt(1);
        // The action layout keeps its normal left edge until scrollX exceeds its width, then
        // follows the content and stretches to fill the gap; its height matches the content.
        rightView.layout(
                getWidth() - Math.max(scrollX, rightView.getMeasuredWidth()),
                0, r, leftHeight);
    }

    private boolean isPastActionWidth() {
        return scrollX > getChildAt(1).getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            downX = event.getX();
            stateHolder.setCurX(downX);
            downY = event.getY();
            stateHolder.setCurY(downY);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            float dX = downX - event.getX();
            float dY = downY - event.getY();
            // Only a mostly horizontal drag beyond the slop is taken over, so vertical list
            // scrolling still reaches the parent.
            if ((Math.abs(dX) > touchSlop && Math.abs(dX) > Math.abs(dY))) {
                getParent().requestDisallowInterceptTouchEvent(true);
                // The move is rewritten as a down so the detector starts a fresh gesture here, its
                // onDown also halting any running step; later events arrive at onTouchEvent.
                event.setAction(MotionEvent.ACTION_DOWN);
                if (closing) {
                    closing = false;
                    // Grabbing a row while it closes re-reports it as open to the listener.
                    swipeListener.onOpen();
                }
                gestureDetector.onTouchEvent(event);
                intercept = true;
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            break;
        default:
            intercept = super.onInterceptTouchEvent(event);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A closed row starts a swipe only from a down whose x is at least getRight() minus
        // edgeWidth; open rows accept touches anywhere.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !isAnyOpen()
                && event.getX() < getRight() - edgeWidth) {
            return false;
        }

        if (closing) {
            return false;
        }

        // The detector consumes downs, scrolls and flings, so an unconsumed up or cancel means the
        // finger lifted without a fling and the row must settle.
        boolean handled = gestureDetector.onTouchEvent(event);
        if (!handled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPastActionWidth()) {
                    snapToActionWidth();
                } else {
                    // Example: with a 264 px action layout, a release at 132 or less closes and
                    // one above 132 opens fully.
                    boolean bounceBack = scrollX <= getChildAt(1).getWidth() / 2;
                    settle(!bounceBack);
                }
                break;
            }
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private boolean isFullyOpen() {
        return scrollX >= getChildAt(1).getMeasuredWidth()
                && getChildAt(1).getMeasuredWidth() != 0;
    }

    private boolean isAnyOpen() {
        // isFullyOpen implies scrollX > 0, so this is true whenever scrollX is positive.
        return isFullyOpen() || scrollX > 0;
    }

    private int getRemainingWidth() {
        // Negative once scrollX exceeds the content width; callers use its magnitude or sign as a
        // scroller origin.
        return getChildAt(0).getWidth() - scrollX;
    }

    private boolean handleFling(float vX) {
        // Estimated coast distance v²/(2·deceleration), compared with the action width to decide
        // whether this fling can open the row fully.
        float accelerationFeature = vX * vX
                / (2.0f * slideScroller.getDeceleration());
        scrollPosition = Math.abs(getRemainingWidth());
        // Matches flingTo's start coordinate so the first step's delta is measured from it.
        stateHolder.setLastX(scrollPosition);
        // is a button visible?
        if (scrollX < getChildAt(1).getMeasuredWidth()) {
            // is fling long enough to reach full width and velocity sign is
            // reversed?
            if (accelerationFeature > getChildAt(1).getMeasuredWidth()
                    && vX < 0) {
                // A leftward fling (vX < 0) that can coast past the action width runs with step
                // code 0, which opens and can turn into the expand run.
                flingTo(vX, 0);
            } else {
                // Otherwise settle: a leftward fling opens fully, any other closes.
                settle(vX < 0);
            }
        } else {
            // full fledged fling
            flingTo(vX, 3);
        }
        // The fling is always reported as consumed.
        return true;
    }

    // on scroll listener
    private void handleScroll(int distanceX) {
        scrollBy(distanceX);
    }

    private void settle(boolean opening) {
        // Both branches start at plus or minus the remaining width; animateTo picks code 0 for a
        // positive start and 1 otherwise. Example: content 1080, scrollX 100, actions 264: opening
        // runs 980 to 1144 and adds 164, closing runs -980 to -880 and subtracts 100.
        if (opening) {
            animateTo(Math.abs(getRemainingWidth()),
                    Math.abs(getChildAt(1).getMeasuredWidth() - scrollX), 250);
        } else {
            animateTo(-getRemainingWidth(), scrollX, 250);
        }
    }

    private void flingTo(float vX, int which) {
        slideScroller.forceFinished(true);
        // Only X is flung; the bounds are open, so onScrollStep stops it.
        slideScroller.fling(Math.abs(getRemainingWidth()), 0, (int) vX, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        scheduleState(which);
    }

    private void animateTo(float x, float dx, int duration) {
        // Stopping the previous run keeps its leftover steps from mixing with the new one.
        slideScroller.forceFinished(true);
        scrollPosition = x;
        stateHolder.setLastX(scrollPosition);
        slideScroller.startScroll((int) x, 0, (int) dx, 0, duration);
        if (x > 0) {
            scheduleState(0);
        } else {
            scheduleState(1);
        }
    }

    private void snapToActionWidth() {
        slideScroller.forceFinished(true);
        // Example: content 1080, scrollX 400, actions 264: the run goes from -680 to -544, and
        // code 2 subtracts those 136 px, leaving scrollX at 264.
        scrollPosition = scrollX - getChildAt(0).getWidth();
        stateHolder.setLastX(scrollPosition);
        slideScroller.startScroll((int) scrollPosition, 0, scrollX
                - getChildAt(1).getMeasuredWidth(), 0, 250);
        scheduleState(2);
    }

    void scheduleState(int which) {
        // Only one step chain runs at a time; the code is also stored so an attached state can
        // resume it.
        cancelScheduledStates();
        stateHolder.setScrollerMsg(which);
        actionHandler.sendEmptyMessage(which);
    }

    private void cancelScheduledStates() {
        actionHandler.removeMessages(0);
        actionHandler.removeMessages(1);
        actionHandler.removeMessages(2);
        actionHandler.removeMessages(3);
    }

    void onScrollStep(int which) {
        // Each step applies the absolute scroller change, and the code alone gives the direction:
        // 0 and 3 open, 1 and 2 close.
        slideScroller.computeScrollOffset();
        final int endX = slideScroller.getCurrX();
        final int dx = (int) Math.abs(scrollPosition - endX);
        scrollPosition = endX;
        stateHolder.setLastX(scrollPosition);
        if (which == 0 || which == 3) {
            scrollBy(dx);
        } else if (which == 1 || which == 2) {
            scrollBy(-dx);
        }
        if (which == 2 || which == 3) {
            requestLayout();
        }
        // An opening run past the action width becomes expand run 3 on the same scroller with
        // friction 4; run 3 sets friction 2 on each step.
        if (which == 0 && isPastActionWidth()) {
            // expand action layout
            slideScroller.setFriction(4.0F);
            stateHolder.setScrollerMsg(3);
            actionHandler.sendEmptyMessage(3);
        } else {
            if (which == 3) {
                slideScroller.setFriction(2.0F);
            }
            // An unfinished run posts its next step, so a run advances one step per handler
            // message.
            if (!slideScroller.isFinished()) {
                actionHandler.sendEmptyMessage(which);
                stateHolder.setScrollerMsg(which);
            } else {
                // When an expand run ends without a dismiss, the overscroll snaps back to the
                // action width.
                if (which == 3 && !closing) {
                    snapToActionWidth();
                } else if (slideScroller.isFinished()) {
                    ;
                }

            }
        }
    }

    private void updateActionContent() {
        ((QuickActionLayout) getChildAt(1)).updateChildren();
        invalidate();
    }

    private QuickActionLayout getActionLayout() {
        return (QuickActionLayout) getChildAt(1);
    }

    public void dismiss() {
        // Set before animating so touches are ignored until scrollX reaches 0.
        closing = true;
        // The start is never positive, so animateTo picks closing code 1, and the run moves
        // scrollX pixels back to closed.
        animateTo(
                getRemainingWidth() < 0 ? getRemainingWidth()
                        : -getRemainingWidth(), scrollX, 250);
    }

    public void setActionSource(QuickActionAdapter actionSource) {
        // Example: three actions with 88 px items give contentWidth 264.
        contentWidth = actionSource.getCount() * itemWidth;
        getActionLayout().setAdapter(actionSource);
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    void attachState(QuickActionScrollState state) {
        // The view adopts the item's state, so later offsets and step codes are written into it.
        this.stateHolder = state;
        applyState(state);
    }

    public void applyState(QuickActionScrollState state) {
        // Restores the touch and scroller fields, then takes the state's detector, listener,
        // handler and scroller and points the listener and handler here, so steps queued for the
        // item now move this view.
        scrollPosition = state.getLastX();
        downX = state.getCurX();
        downY = state.getCurY();
        pendingAction = state.getScrollerMsg();
        gestureDetector = state.getGestureDetector();
        scrollListener = state.getGestureListener();
        scrollListener.attach(this);
        actionHandler = state.getActionListener();
        actionHandler.attach(this);
        slideScroller = state.getScroller();
        // Relative move to the stored offset, firing the usual open and close callbacks.
        scrollBy(state.getDistance() - scrollX);
        // A recorded step code restarts its run on the adopted scroller.
        if (state.getScrollerMsg() != -1) {
            scheduleState(state.getScrollerMsg());
        }
    }

    public interface SwipeListener {
        void onOpen();

        void onClose();
    }

    /**
     * Saves only the opened flag, written to the parcel as 1 or 0.
     */
    protected static class QuickActionState extends BaseSavedState {
        private boolean opened;

        public QuickActionState(Parcelable superState) {
            super(superState);
        }

        public QuickActionState(Parcel in) {
            super(in);
            opened = in.readInt() > 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(opened ? 1 : 0);
        }

        public static final Parcelable.Creator<QuickActionState> CREATOR = new Parcelable.Creator<QuickActionState>() {

            @Override
            public QuickActionState createFromParcel(Parcel in) {
                return new QuickActionState(in);
            }

            @Override
            public QuickActionState[] newArray(int size) {
                return new QuickActionState[size];
            }

        };

    }

    static final class SwipeGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        private QuickActionView view;

        void attach(QuickActionView view) {
            this.view = view;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            view.cancelScheduledStates();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent eStart, MotionEvent e, float dX,
                float dY) {
            view.requestDisallowInterceptTouchEvent(true);
            // dX is the previous x minus the current x, so a leftward drag gives a positive value
            // and opens the row.
            view.handleScroll((int) dX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent eDown, MotionEvent e, float vX,
                float vY) {
            view.requestDisallowInterceptTouchEvent(true);
            return view.handleFling(vX);
        }
    }

    /**
     * Each message is one animation step, its what value the step code; the handler uses the
     * looper of the thread that created it.
     */
    static final class ActionHandler extends Handler {

        /**
         * Replaced by attach when the handler moves with a state to another view.
         */
        private QuickActionView view;

        void attach(QuickActionView view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            view.onScrollStep(msg.what);
        }
    }

    public SlideScroller getScroller() {
        return slideScroller;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public SwipeGestureListener getScrollListener() {
        return scrollListener;
    }

    public ActionHandler getActionHandler() {
        return actionHandler;
    }

}
