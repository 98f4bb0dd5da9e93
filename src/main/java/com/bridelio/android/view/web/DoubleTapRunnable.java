/*
 * Each run call sends the next event of one synthetic pinch and reposts itself through the
 * handler, so a caller posts the instance once and the gesture plays out in twelve runs: the two
 * finger downs, ten moves, then the two lifts. The step counter and downTime are kept across runs.
 * downTime is set on the first run and stamped on every later event, so the detector takes them as
 * a single gesture. All events go to the detector given to the constructor.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zooms by zoomScale around a double tap: it plays a two-finger pinch centred on the tap into the
 * scale detector, one step per frame, so the detector's listener sees an ordinary pinch whose
 * scale factors multiply up to zoomScale.
 */
public class DoubleTapRunnable implements Runnable {

    /**
     * Ten moves, so each one multiplies the span by the tenth root of zoomScale; for example,
     * zoomScale 2 gives about 1.072 per move.
     */
    private static final int STEPS = 10;
    /**
     * Delay in milliseconds between runs; eleven delays separate the twelve runs, so the pinch
     * lasts about 176 ms plus event handling.
     */
    private static final long FRAME_DELAY = 16;
    /**
     * Finger distance in dp at the wide end of the pinch, turned into pixels with the display
     * density.
     */
    private static final float FINAL_SPAN_DP = 400;

    private final Handler handler;
    private final ScaleGestureDetector detector;
    private final float focusX;
    private final float focusY;
    private final float zoomScale;
    private final float startSpan;
    private long downTime;
    /**
     * -1 before the first run; 0 to STEPS-1 count the moves already sent, and STEPS means the lift
     * is next.
     */
    private int step = -1;

    public DoubleTapRunnable(Context context, Handler handler, MotionEvent event,
                             ScaleGestureDetector.OnScaleGestureListener listener, float zoomScale,
                             ScaleGestureDetector detector) {
        this.handler = handler;
        this.detector = detector;
        this.focusX = event.getX();
        this.focusY = event.getY();
        this.zoomScale = zoomScale;
        // The span stays wide enough at both ends for the detector to take it as a pinch.
        float finalSpan = FINAL_SPAN_DP * context.getResources().getDisplayMetrics().density;
        // Zooming in starts narrow and opens out to finalSpan: zoomScale 2 at density 2 gives
        // finalSpan 800 px and startSpan 400 px, ending at 800. Zooming out starts at finalSpan
        // and closes: 0.5 goes from 800 to 400.
        this.startSpan = zoomScale >= 1 ? finalSpan / zoomScale : finalSpan;
    }

    @Override
    public void run() {
        if (step < 0) {
            // Every later event carries this down time, so all of them belong to one gesture.
            downTime = SystemClock.uptimeMillis();
            send(MotionEvent.ACTION_DOWN, 1, startSpan);
            // The second finger goes down as pointer index 1, shifted into the action's
            // pointer-index bits; from here on the detector has two pointers and can measure a
            // span.
            send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, startSpan);
        } else if (step < STEPS) {
            // Move k (step+1) sets the span to startSpan * zoomScale^(k/10), so each move's scale
            // factor is zoomScale^(1/10) and their product after move 10 is zoomScale, up to float
            // rounding.
            send(MotionEvent.ACTION_MOVE, 2, startSpan * (float) Math.pow(zoomScale, (step + 1) / (double) STEPS));
        } else {
            // The lift keeps the final span, so the last two events add no scale change.
            float span = startSpan * zoomScale;
            send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, span);
            send(MotionEvent.ACTION_UP, 1, span);
            // No repost, so the gesture ends here.
            return;
        }
        step++;
        handler.postDelayed(this, FRAME_DELAY);
    }

    /**
     * One event with the given number of fingers, set span apart across the focus.
     */
    private void send(int action, int pointerCount, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half a span left of the focus and finger 1 half a span right, on the
            // same row, so the detector's focus stays at the tap and its span equals span.
            coords[i].x = focusX + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = focusY;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device id, edge flags, source and flags are 0, and both
        // precisions are 1.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointerCount,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        detector.onTouchEvent(event);
        // The event is needed only for this call, so it goes back to the pool right after.
        event.recycle();
    }
}
