/*
 * Wraps a platform Scroller, passing flings, scrolls and position queries straight through to it.
 * Alongside it, the class keeps the deceleration in pixels per second squared that the current
 * friction gives on this screen. The deceleration is first computed from the platform's default
 * scroll friction and is recomputed on every setFriction, so it matches the Scroller only while
 * friction is changed through this class.
 */
package ru.pelraro.view.slide;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A Scroller that also tells its deceleration (pixels per second squared), which follows the
 * friction.
 */
public class SlideScroller {

    private final Scroller scroller;
    private final float pixelsPerInch;
    private float deceleration;

    public SlideScroller(Context context) {
        scroller = new Scroller(context);
        // 160 is the baseline density in dots per inch, so density times 160 gives this screen's
        // pixels per inch.
        pixelsPerInch = context.getResources().getDisplayMetrics().density * 160.0f;
        deceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
    }

    public void setFriction(float friction) {
        scroller.setFriction(friction);
        deceleration = computeDeceleration(friction);
    }

    public float getDeceleration() {
        return deceleration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        scroller.startScroll(startX, startY, dx, dy, duration);
    }

    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    public int getCurrX() {
        return scroller.getCurrX();
    }

    public boolean isFinished() {
        return scroller.isFinished();
    }

    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    /**
     * Gravity in m/s² times 39.37 inches per meter times pixels per inch gives pixels per second
     * squared, scaled by friction; e.g. density 1 and friction 0.01 give 9.80665 × 39.37 × 160 ×
     * 0.01 ≈ 618.
     */
    private float computeDeceleration(float friction) {
        // inches per meter
        return SensorManager.GRAVITY_EARTH * 39.37f * pixelsPerInch * friction;
    }
}
