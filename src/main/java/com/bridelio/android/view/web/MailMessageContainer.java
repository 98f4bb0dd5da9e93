/*
 * Stacks a header view above a web view and scrolls both as one vertical document, splitting each
 * scroll delta among the header offset, a gap above the web view, the web view's own scroll and an
 * upward shift of the web view. The web view is measured taller than the container and scaled down
 * around its top center, leaving side margins. Pinching grows that scale to 1, then pinches go to
 * the web view's own scale listener. Touches feed a GestureDetector and ScaleGestureDetector whose
 * callbacks scroll or fling through MailMessageScroller, which reports frames via onScrollTo.
 * setHeader must precede the first measure.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.my.mail.R;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MailMessageContainer")
public class MailMessageContainer extends RelativeLayout implements MailMessageScroller.ScrollingListener {

    private static final Log LOG = Log.forClass(MailMessageContainer.class);

    /**
     * Multiplier handed to the double-tap runnable while zoomedIn is true; see getZoomScale.
     */
    private static final float SCALE_FACTOR_ZOOM_IN = 1.4f;

    private static final int INVALID_POINTER = -1;

    private final GestureDetector mGestureDetector;
    private final MailMessageScroller mScroller;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleListener();
    private BaseWebView mWebView;
    /**
     * Set once a gesture that did not start on the web view moves mostly sideways; from then until
     * the next ACTION_DOWN the container stops intercepting, so children receive the swipe.
     */
    private boolean mIsNeedScrollChildHorizontally;
    /**
     * Set once vertical movement passes the touch slop; makes onInterceptTouchEvent claim the
     * gesture.
     */
    private boolean mIsNeedScrollChildVertically;
    private View mHeader;
    /**
     * When the web view scrolls its own content while the header is on screen or a gap remains,
     * that scroll is undone and replayed through scrollBy so header and gap are consumed first.
     * Example: the web view scrolls to 30 with the header visible, so it is put back to 0 and the
     * container scrolls by 30.
     */
    private BaseWebView.OnScrollChangeListener mScrollListener = new BaseWebView.OnScrollChangeListener() {
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            int webViewScrollY = mWebView.getScrollY();
            if (webViewScrollY > 0 && (isHeaderVisible() || mWebViewTopMargin > 0)) {
                scrollWebView(0, -webViewScrollY);
                scrollBy(0, webViewScrollY);
            }
        }
    };
    private boolean mAttachedToWindow = false;
    /**
     * Pixels of header scrolled off screen, kept in 0..header height by scrollHeader; onLayout
     * reapplies it as an offset.
     */
    private int mHeaderScrollY = 0;
    /**
     * Gap between header bottom and web view top, in 0..getWebViewMaxTopMargin; it counts
     * negatively in getScrollContainerY.
     */
    private int mWebViewTopMargin;
    /**
     * Upward shift of the web view, used only once the header is gone and the gap is 0, kept in
     * 0..getWebViewVerticalAdditionalExtent.
     */
    private int mWebViewOverScroll;
    /**
     * Scale applied to the web view; 0 until the first measure, then kept between
     * getInitialScaleFactor and 1.
     */
    private float mCustomWebViewScaleFactor;
    private int mTouchSlop;
    /**
     * Whether ACTION_DOWN landed inside the web view; gates horizontal scrolling, horizontal fling
     * velocity and the intercept decision.
     */
    private boolean mIsStartGestureOnWebView;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private int mActivePointerId = INVALID_POINTER;
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new ZoomGestureListener();

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailMessageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inflated layout must contain a BaseWebView with id web_view, or the cast below
        // throws.
        LayoutInflater.from(getContext()).inflate(R.layout.web_view, this);
        // Starts with the full gap between header and web view.
        mWebViewTopMargin = Math.round(getWebViewMaxTopMargin());
        mWebView = (BaseWebView) findViewById(R.id.web_view);
        mWebView.setScrollListener(mScrollListener);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScroller = new MailMessageScroller(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        // ViewGroups skip drawing themselves by default; this lets the container draw itself and
        // not only its children.
        setWillNotDraw(false);
    }

    /**
     * Laid-out height, so 0 before the first layout pass.
     */
    private int getHeaderHeight() {
        return mHeader.getHeight();
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setNeedDrawBody(boolean needDrawBody) {
        mWebView.setVisibility(needDrawBody ? VISIBLE : GONE);
    }

    // Size configuration --------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);
        // Header gets the full width and any height it needs; the web view gets the height divided
        // by the initial scale, so once scaled down by that factor it still fills the container.
        // Example: height 1000, factor 0.95 gives 1053.
        mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        mWebView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(height / getInitialScaleFactor()), MeasureSpec.EXACTLY));
        // Re-applied on every measure so pivot and scale follow the new size.
        initWebView();
    }

    /**
     * Fraction of the width left after both side paddings. Example: width 1080, padding 24 gives
     * (1080 - 48) / 1080, about 0.956. A measured width of 0 gives NaN, so this only makes sense
     * after a measure pass.
     */
    private float getInitialScaleFactor() {
        float sideMargin = getContext().getResources().getDimensionPixelSize(R.dimen.mail_view_header_horizontal_padding) * 2;
        float measuredWidth = getMeasuredWidth();
        return (measuredWidth - sideMargin) / measuredWidth;
    }

    private void initWebView() {
        // Only the first measure seeds the scale; later passes keep whatever pinching set.
        if (mCustomWebViewScaleFactor == 0) {
            mCustomWebViewScaleFactor = getInitialScaleFactor();
        }
        // A top-center pivot shrinks both sides equally and keeps the web view's top edge at its
        // layout position.
        mWebView.setPivotY(0);
        mWebView.setPivotX(mWebView.getMeasuredWidth() / 2f);
        setWebViewScale(mCustomWebViewScaleFactor);
    }

    private float getWebViewVerticalAdditionalExtent() {
        // How much taller the unscaled web view is than the container. Example: height 1000,
        // factor 0.95 gives 1053 - 1000 = 53.
        return Math.round(getMeasuredHeight() / getInitialScaleFactor()) - getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the header at the top and the web view below it plus the gap as if nothing were
        // scrolled, then shifts both up by the header scroll so a new layout keeps the current
        // position.
        int measuredHeaderHeight = mHeader.getMeasuredHeight();
        int headerTop = 0;
        int headerBottom = headerTop + measuredHeaderHeight;
        mHeader.layout(0, headerTop, r - l, headerBottom);
        int webViewTop = headerBottom + mWebViewTopMargin;
        mWebView.layout(0, webViewTop, r - l, webViewTop + mWebView.getMeasuredHeight());
        addOffsetForHeaderAndWebView(-mHeaderScrollY);
    }

    public void setHeader(View header) {
        mHeader = header;
        addView(mHeader);
        // Keeps the web view drawn over the header.
        bringChildToFront(mWebView);
    }

    // Zoom logic ----------------------------------------------------------------------------------

    private void setWebViewScale(float scale) {
        mWebView.setScaleX(scale);
        mWebView.setScaleY(scale);
    }

    /**
     * Uses layout bounds in container coordinates, which ignore the web view's scale and
     * translation.
     */
    private boolean isWebViewContainsPoint(int x, int y) {
        Rect webViewRect = new Rect();
        webViewRect.top = mWebView.getTop();
        webViewRect.bottom = mWebView.getBottom();
        webViewRect.right = mWebView.getRight();
        webViewRect.left = mWebView.getLeft();
        return webViewRect.contains(x, y);
    }

    private void updateWebViewScaleFactor(float scaleFactor) {
        // The container scale changes only while the web view's content is not zoomed (range
        // equals width). Otherwise pinches are left to the web view. Example: 0.95 × 1.1 = 1.045,
        // clamped to 1.
        boolean webViewScaledToMax = getWebViewScaleFactor() == 1;
        if (webViewScaledToMax) {
            mCustomWebViewScaleFactor *= scaleFactor;
            ensureInsideBounds();
            setWebViewScale(mCustomWebViewScaleFactor);
        }
    }

    /**
     * Clamps the container scale into getInitialScaleFactor..1.
     */
    private void ensureInsideBounds() {
        if (mCustomWebViewScaleFactor < getInitialScaleFactor()) {
            mCustomWebViewScaleFactor = getInitialScaleFactor();
        } else if (mCustomWebViewScaleFactor > 1f) {
            mCustomWebViewScaleFactor = 1f;
        }
    }

    /**
     * Content width over view width: 1 when content fits, 2 when a 1080-wide view has a 2160
     * range.
     */
    private float getWebViewScaleFactor() {
        return (float) mWebView.computeHorizontalScrollRange() / mWebView.getWidth();
    }

    // Interception --------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Each new gesture starts with all per-gesture flags cleared.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            mIsNeedScrollChildHorizontally = false;
            mIsNeedScrollChildVertically = false;
            mIsStartGestureOnWebView = false;
        }
        // Once the gesture was handed to children as a sideways swipe, it is never intercepted
        // again until the next ACTION_DOWN.
        if (!mIsNeedScrollChildHorizontally) {
            boolean handled = false;
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    // Distances are measured from the ACTION_DOWN point, not from the previous
                    // move.
                    float dx = Math.abs(event.getX() - mInitialMotionX);
                    float dy = Math.abs(event.getY() - mInitialMotionY);
                    boolean isMoreHorizontal = isDxMoreThanTwiceDy(dx, dy);
                    // Sideways only counts before the gesture turned vertical and when it began
                    // outside the web view. A sideways move that began on the web view, with dy
                    // within the slop, sets neither flag.
                    if (isMoreHorizontal && !mIsNeedScrollChildVertically && !mIsStartGestureOnWebView) {
                        mIsNeedScrollChildHorizontally = true;
                    } else if (dy > mTouchSlop) {
                        mIsNeedScrollChildVertically = true;
                    }
                    handled = dispatchToGestureDetectors(event);
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (isWebViewContainsPoint((int) event.getX(), (int) event.getY())) {
                        mIsStartGestureOnWebView = true;
                    }
                    mInitialMotionY = event.getY();
                    mInitialMotionX = event.getX();
                    handled = dispatchToGestureDetectors(event);
                    // A new touch stops a running fling.
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handled = dispatchToGestureDetectors(event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger means a pinch: ancestors are told not to intercept, and the
                    // container takes the gesture at once.
                    requestDisallowInterceptTouchEvent(true);
                    mGestureDetector.onTouchEvent(event);
                    mScaleGestureDetector.onTouchEvent(event);
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    if (event.getPointerCount() == 1) {
                        requestDisallowInterceptTouchEvent(false);
                    }
                    handled = dispatchToGestureDetectors(event);
                    break;
                }
            }
            // Intercepts when a detector used the event on a gesture begun on the web view, or
            // once the gesture is vertical.
            return (handled && mIsStartGestureOnWebView) || mIsNeedScrollChildVertically;
        } else {
            return false;
        }
    }

    /**
     * Example: slop 16, dx 40: with dy 15 it is horizontal (40 > 16 and 20 > 15); with dy 25 it is
     * not.
     */
    private boolean isDxMoreThanTwiceDy(float dx, float dy) {
        return dx > mTouchSlop && dx * 0.5 > dy;
    }

    private boolean dispatchToGestureDetectors(MotionEvent motionEvent) {
        // Both detectors always see the event; the result is true if the GestureDetector consumed
        // it or a pinch is in progress.
        boolean handled = mGestureDetector.onTouchEvent(motionEvent);
        mScaleGestureDetector.onTouchEvent(motionEvent);
        handled |= mScaleGestureDetector.isInProgress();
        return handled;
    }

    // Scrolling logic -----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN already reached both detectors in onInterceptTouchEvent, so here it only
        // stops a fling. Returning true keeps the rest of the gesture coming here.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
        } else {
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onScrollTo(int x, int y) {
        // Fling frames are dropped while detached; a redraw is requested only if the position
        // actually moved.
        if (attachedToWindow()) {
            int oldX = getScrollContainerX();
            int oldY = getScrollContainerY();
            scrollTo(x, y);
            if (oldX != getScrollContainerX() || oldY != getScrollContainerY()) {
                invalidate();
            }
        }
    }

    private boolean attachedToWindow() {
        // Uses the platform check on KitKat and later, and the flag kept by the attach and detach
        // hooks on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? isAttachedToWindow() : mAttachedToWindow;
    }

    @SuppressWarnings("ParameterValueIsNotUsed")
    @Override
    public void scrollTo(int x, int y) {
        // Converts an absolute target into a delta against the combined header and web view
        // position; the view's own scroll offset is never used.
        int dx = x - getScrollContainerX();
        int dy = y - getScrollContainerY();
        scrollBy(dx, dy);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void scrollBy(int dx, int dy) {
        if (attachedToWindow() && (dx != 0 || dy != 0)) {
            int oldScrollY = getHeaderScrollY();
            int continueScrollY = 0;
            // Scrolling down consumes the delta in order: header, then gap (only once the header
            // is hidden and the web view is at its top), then web view, then the upward shift.
            // Example: header 200 scrolled 150, dy 80: the header takes 50, and 30 goes to the web
            // view.
            if (dy > 0) {
                continueScrollY = scrollHeader(0, dy);
                if (!isHeaderVisible() && isMarginCanDecrease()) {
                    continueScrollY = updateWebViewMarginTop(continueScrollY);
                }
                continueScrollY = scrollWebView(dx, continueScrollY);
                updateWebViewExtent(dy, continueScrollY);
            } else {
                // Scrolling up runs in reverse: the shift shrinks first, the web view scrolls only
                // once the shift is 0, then the gap, then the header.
                updateWebViewExtent(dy, 0);
                if (mWebViewOverScroll == 0) {
                    continueScrollY = scrollWebView(dx, dy);
                }
                if (!isHeaderVisible() && isMarginCanIncrease()) {
                    continueScrollY = updateWebViewMarginTop(continueScrollY);
                }
                // The header returns only while it is already partly visible, or once the gap is
                // full and no shift remains.
                if (isHeaderVisible() || (mWebViewTopMargin == getWebViewMaxTopMargin() && mWebViewOverScroll == 0)) {
                    continueScrollY = scrollHeader(0, continueScrollY);
                }
            }
            // Moves both children by the change in header scroll. Example: header scroll from 150
            // to 200 gives an offset of -50.
            addOffsetForHeaderAndWebView(oldScrollY - getHeaderScrollY());
            // The previous position is derived from the requested delta, not from what was
            // actually consumed.
            onScrollChanged(getScrollContainerX(), getScrollContainerY(), getScrollContainerX() - dx, getScrollContainerY() - dy);
            // awakenScrollBars shows the bars and redraws; when it declines, a redraw is requested
            // directly.
            if (!awakenScrollBars()) {
                invalidate();
            }
        }
    }

    /**
     * Subtracts scrollY from the gap, clamps it to 0..max and repositions the web view. Example:
     * max 16, gap 10, scrollY 4 gives gap 6 and returns 0. Only a value pushed past a bound yields
     * a nonzero return.
     */
    private int updateWebViewMarginTop(int scrollY) {
        int extraScrollY = 0;
        int oldTopMargin = mWebViewTopMargin;
        mWebViewTopMargin = Math.round(Math.max(0, Math.min(mWebViewTopMargin - scrollY, getWebViewMaxTopMargin())));
        if (oldTopMargin - scrollY > getWebViewMaxTopMargin()) {
            extraScrollY = getWebViewMaxTopMargin() - (oldTopMargin - scrollY);
        } else if (oldTopMargin - scrollY < 0) {
            extraScrollY = -getWebViewMaxTopMargin() + (oldTopMargin - scrollY);
        }
        mWebView.setY(getWebViewTop());
        return extraScrollY;
    }

    /**
     * Acts only while the header is hidden and the gap is 0. A negative total shrinks the shift
     * toward 0; a positive leftover the web view could not take grows it up to the extent.
     * Example: extent 53, shift 40, leftover 20 gives 53.
     */
    private void updateWebViewExtent(int scrollYSum, int scrollY) {
        if (isHeaderVisible() || mWebViewTopMargin != 0) {
            return;
        }
        if (scrollY <= 0 && scrollYSum < 0) {
            mWebViewOverScroll = Math.max(mWebViewOverScroll + scrollYSum, 0);
        } else if (mWebViewOverScroll < getWebViewVerticalAdditionalExtent() && scrollY > 0) {
            mWebViewOverScroll = Math.round(Math.min(mWebViewOverScroll + scrollY, getWebViewVerticalAdditionalExtent()));
        }
        mWebView.setY(getWebViewTop());
    }

    private void addOffsetForHeaderAndWebView(int offset) {
        if (offset != 0) {
            mHeader.offsetTopAndBottom(offset);
            mWebView.offsetTopAndBottom(offset);
        }
    }

    /**
     * Adds to the header scroll and clamps it to 0..height, returning only the overshoot past the
     * bottom. Example: height 200, scroll 180, +50 gives 200 and returns 30; going below 0 returns
     * 0.
     */
    private int scrollHeader(int hx, int scrollY) {
        int remainingY = scrollY;
        mHeaderScrollY += remainingY;
        if (mHeaderScrollY < 0) {
            remainingY = 0;
            mHeaderScrollY = 0;
        } else if (mHeaderScrollY > getHeaderHeight()) {
            remainingY = mHeaderScrollY - getHeaderHeight();
            mHeaderScrollY = getHeaderHeight();
        } else {
            remainingY = 0;
        }
        return remainingY;
    }

    /**
     * Clamps the web view scroll to 0..max and returns what is left over. Example: at 95 with max
     * 100, +10 lands at 100 and returns 5; at 5, -8 lands at 0 and returns -3. Horizontal
     * overshoot is discarded.
     */
    private int scrollWebView(int wx, int scrollY) {
        int wy = 0;
        int scaledY = mWebView.getScrollY() + scrollY;
        if (scaledY > getMaxWebViewScrollY()) {
            wy = getMaxWebViewScrollY();
            scaledY -= getMaxWebViewScrollY();
        } else if (scaledY < 0) {
            wy = 0;
        } else {
            wy = scaledY;
            scaledY = 0;
        }
        int scaledX = mWebView.getScrollX() + wx;
        if (scaledX < 0) {
            scaledX = 0;
        } else if (scaledX > getMaxWebViewScrollX()) {
            scaledX = getMaxWebViewScrollX();
        }
        mWebView.scrollTo(scaledX, wy);
        return scaledY;
    }

    private boolean isMarginCanIncrease() {
        // The gap may only change while the web view shows the top of its content.
        return getWebViewScrollY() == 0 && mWebViewTopMargin >= 0 && mWebViewTopMargin < getWebViewMaxTopMargin();
    }

    private boolean isMarginCanDecrease() {
        return getWebViewScrollY() == 0 && mWebViewTopMargin > 0 && mWebViewTopMargin <= getWebViewMaxTopMargin();
    }

    private int getWebViewMaxTopMargin() {
        return Math.round(getResources().getDimensionPixelSize(R.dimen.mail_view_header_vertical_padding));
    }

    private float getWebViewTop() {
        // Header bottom plus gap, raised by the shift.
        return mHeader.getBottom() - mWebViewOverScroll + mWebViewTopMargin;
    }

    private boolean isHeaderVisible() {
        return mHeaderScrollY < getHeaderHeight();
    }

    private int getMaxWebViewScrollY() {
        // Content height times the web view zoom, minus the view height, never below 0.
        return Math.max(0, (int) (mWebView.getContentHeight() * mWebView.getScale() - mWebView.getHeight()));
    }

    private int getMaxWebViewScrollX() {
        return mWebView.computeHorizontalScrollRange() - mWebView.getWidth();
    }

    private int getHeaderScrollY() {
        return mHeaderScrollY;
    }

    private int getWebViewScrollY() {
        return mWebView.getScrollY();
    }

    private int getScrollContainerX() {
        return mWebView.getScrollX();
    }

    @SuppressWarnings("WeakerAccess")
    public final int getScrollContainerY() {
        // Combined vertical position. At rest the header is unscrolled and the gap is full, so
        // this starts at minus the max gap; it grows as the header, web view and shift advance.
        return getHeaderScrollY() + getWebViewScrollY() + mWebViewOverScroll - mWebViewTopMargin;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollContainerY();
    }

    @Override
    protected int computeVerticalScrollRange() {
        // The scroll bar range covers the web view content plus the header.
        return mWebView.computeVerticalScrollRange() + getHeaderHeight();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollContainerX();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mWebView.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    // Gesture listeners ---------------------------------------------------------------------------

    private boolean canDispatchScaleToWebView() {
        // At scale 1 the container is fully zoomed, so pinches go on to the web view.
        return mCustomWebViewScaleFactor == 1f;
    }

    private class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Starts true, so the first double tap uses SCALE_FACTOR_ZOOM_IN; each double tap flips
         * it.
         */
        private boolean zoomedIn = true;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int startX = getScrollContainerX();
            // Horizontal velocity is dropped unless the gesture began on the web view. Velocities
            // are negated because content moves opposite to the finger. Limits are unbounded since
            // scrollBy clamps each part.
            velocityX = !mIsStartGestureOnWebView ? 0 : velocityX;
            int startY = getScrollContainerY();
            mScroller.fling(startX, startY, -(int) velocityX, -(int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mIsStartGestureOnWebView) {
                distanceX = 0;
            }
            if (mIsNeedScrollChildHorizontally) {
                distanceY = 0;
            }
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Acts on the UP of the second tap inside the web view. The scale is read before the
            // toggle, so taps alternate between the two values.
            if (e.getAction() == MotionEvent.ACTION_UP && isWebViewContainsPoint((int) e.getX(), (int) e.getY())) {
                float zoomScale = getZoomScale();
                toggleZoom();
                Handler handler = getHandler();
                handler.post(new DoubleTapRunnable(getContext(), handler, e, mScaleGestureListener, zoomScale, mScaleGestureDetector));
                return true;
            }
            return false;
        }

        protected void toggleZoom() {
            zoomedIn = !zoomedIn;
        }

        protected float getZoomScale() {
            if (zoomedIn) {
                return SCALE_FACTOR_ZOOM_IN;
            } else {
                // Example: a content ratio of 2 gives (1 / 2) / 1.2, about 0.417.
                return (1 / getWebViewScaleFactor()) / 1.2f;
            }
        }

    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (attachedToWindow()) {
                // Container scale follows the pinch first; the web view's listener only sees it
                // once the container scale is at 1.
                updateWebViewScaleFactor(detector.getScaleFactor());
                if (canDispatchScaleToWebView()) {
                    mWebView.getScaleGestureListener().onScale(detector);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Declines to start a pinch whose focus lies outside the web view.
            if (attachedToWindow() && isWebViewContainsPoint((int) detector.getFocusX(), (int) detector.getFocusY())) {
                if (canDispatchScaleToWebView()) {
                    mWebView.getScaleGestureListener().onScaleBegin(detector);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (attachedToWindow() && canDispatchScaleToWebView()) {
                mWebView.getScaleGestureListener().onScaleEnd(detector);
            }
        }
    }

    // Scenarios hooks -----------------------------------------------------------------------------

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Fallback flag read by attachedToWindow before KitKat.
        mAttachedToWindow = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

}
