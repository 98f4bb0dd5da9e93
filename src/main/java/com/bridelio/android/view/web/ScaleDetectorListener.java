/*
 * The target is looked up once, in the constructor, in two reflective steps: the zoom manager's
 * mScaleDetector field, then that detector's mListener field. Each callback forwards to the
 * target. With no target, onScale and onScaleBegin answer false and onScaleEnd does nothing, so a
 * detector driven through this class sees its pinch refused.
 */
package com.bridelio.android.view.web;

import android.view.ScaleGestureDetector;

import java.lang.reflect.Field;

/**
 * Passes pinch steps on to the scale listener of the platform's private webkit ZoomManager,
 * found by reflection (the listener that the zoom manager's own scale detector calls). Where it
 * cannot be found, the steps are dropped.
 */
public class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final ScaleGestureDetector.OnScaleGestureListener target;

    public ScaleDetectorListener(Object zoomManager) {
        target = findListener(zoomManager);
    }

    private static ScaleGestureDetector.OnScaleGestureListener findListener(Object zoomManager) {
        try {
            // The class is looked up by name because it is not public API; a missing class or
            // field, or a zoomManager of another type, throws and ends up in the catch.
            Field detectorField = Class.forName("android.webkit.ZoomManager").getDeclaredField("mScaleDetector");
            detectorField.setAccessible(true);
            Object detector = detectorField.get(zoomManager);
            // mListener is read from the platform ScaleGestureDetector class itself, so it is also
            // found on a subclass instance; a null detector makes get throw.
            Field listenerField = ScaleGestureDetector.class.getDeclaredField("mListener");
            listenerField.setAccessible(true);
            return (ScaleGestureDetector.OnScaleGestureListener) listenerField.get(detector);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return target != null && target.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return target != null && target.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (target != null) {
            target.onScaleEnd(detector);
        }
    }
}
