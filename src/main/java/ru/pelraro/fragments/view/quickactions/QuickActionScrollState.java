/*
 * Holds one list item's swipe state: the offset, the scroller coordinate, the touch point and the
 * pending animation step code. It also carries the scroller, gesture detector, gesture listener
 * and handler that drive that item's animation. QuickActionView.attachState swaps these objects
 * into whichever view shows the item, so an animation started for the item carries on after its
 * row is recycled. Equality and hashing use only the numeric fields.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.GestureDetector;

import ru.pelraro.view.slide.SlideScroller;

class QuickActionScrollState {
    /**
     * The view's scrollX, written by QuickActionView.scrollBy and replayed when the state is
     * attached.
     */
    private int distance;
    /**
     * Scroller coordinate reached by the last animation step; the next step's delta is measured
     * from it.
     */
    private float lastX;
    /**
     * -1 means no step to resume; any other value is the step code applyState reschedules.
     */
    private int scrollerMsg = -1;
    private SlideScroller scroller;
    private GestureDetector gestureDetector;
    private QuickActionView.SwipeGestureListener gestureListener;
    private float curX;
    private float curY;
    private QuickActionView.ActionHandler actionListener;

    /**
     * Idle scroller state
     */
    public QuickActionScrollState(Context context) {
        // Fresh objects owned by this state; QuickActionView.applyState points the listener and
        // handler at the view that adopts them.
        scroller = new SlideScroller(context);
        gestureListener = new QuickActionView.SwipeGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        actionListener = new QuickActionView.ActionHandler();
    }

    /**
     * Synchronize this state with given view.
     */
    public QuickActionScrollState(QuickActionView view) {
        // Shares the view's own instances instead of creating new ones, so a view's default state
        // and its live animation objects are the same objects.
        scroller = view.getScroller();
        gestureDetector = view.getGestureDetector();
        gestureListener = view.getScrollListener();
        actionListener = view.getActionHandler();
    }

    /**
     * Only the five numeric fields are hashed, matching equals; the scroller, detector, listener
     * and handler are ignored.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(curX);
        result = prime * result + Float.floatToIntBits(curY);
        result = prime * result + distance;
        result = prime * result + Float.floatToIntBits(lastX);
        result = prime * result + getScrollerMsg();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QuickActionScrollState other = (QuickActionScrollState) obj;
        if (Float.floatToIntBits(curX) != Float.floatToIntBits(other.curX))
            return false;
        if (Float.floatToIntBits(curY) != Float.floatToIntBits(other.curY))
            return false;
        if (distance != other.distance)
            return false;
        if (Float.floatToIntBits(lastX) != Float.floatToIntBits(other.lastX))
            return false;
        if (getScrollerMsg() != other.getScrollerMsg())
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "State [mDistance=" + distance + ", mLastX=" + lastX
                + ", mScrollerMsg=" + scrollerMsg + ", mCurX=" + curX
                + ", mCurY=" + curY + "]";
    }

    int getDistance() {
        return distance;
    }

    void setDistance(int distance) {
        this.distance = distance;
    }

    float getLastX() {
        return lastX;
    }

    int getScrollerMsg() {
        return scrollerMsg;
    }

    float getCurX() {
        return curX;
    }

    float getCurY() {
        return curY;
    }

    SlideScroller getScroller() {
        return scroller;
    }

    GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    QuickActionView.SwipeGestureListener getGestureListener() {
        return gestureListener;
    }

    void setLastX(float f) {
        this.lastX = f;
    }

    void setCurX(float curX) {
        this.curX = curX;
    }

    void setCurY(float curY) {
        this.curY = curY;
    }

    void setScrollerMsg(int scrollerMsg) {
        this.scrollerMsg = scrollerMsg;
    }

    public QuickActionView.ActionHandler getActionListener() {
        return actionListener;
    }
}
