/*
 * Supplies a scale gesture listener for web views whose zoom handling sits in a zoom manager
 * object reached through reflection. The constructor enables zoom and built-in zoom controls.
 * getScaleGestureListener first invokes updateMultiTouchSupport on WebView, then asks the subclass
 * for the zoom manager, reads its mScaleDetector field, and picks a listener from the detector's
 * exact runtime class. Any reflection failure is printed, and a default
 * SimpleOnScaleGestureListener is returned instead, so whenever the method returns, the result is
 * non-null.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.webkit.WebSettings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BasePreKitKatWebView extends BaseWebView {

    public BasePreKitKatWebView(Context context) {
        this(context, null);
    }

    public BasePreKitKatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePreKitKatWebView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is accepted but not passed on; the superclass receives only context and attrs.
        super(context, attrs);

        WebSettings settings = getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
        // This runs on every call and before the detector is read; its failures are printed inside
        // it and do not stop the lookup below.
        callUpdateMultiTouchSupport();
        ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = null;
        try {
            Object mZoomManager = getZoomManager();

            final Object scaleDetator = getScaleDetector(mZoomManager);
            // Exact class equality is used, so a subclass of either detector matches neither
            // branch and the listener stays null. Class.forName for the second name throws
            // ClassNotFoundException when that class is absent, and that lands in the catch below.
            if (scaleDetator.getClass().equals(Class.forName("android.view.ScaleGestureDetector"))) {
                onScaleGestureListener = getOnScaleGestureListener(scaleDetator);
            } else if (scaleDetator.getClass().equals(Class.forName("android.webkit.WebviewScaleGestureDetector"))) {
                // For the WebView-specific detector, a ScaleDetectorListener is built around the
                // zoom manager instead of reading the detector's field.
                onScaleGestureListener = new ScaleDetectorListener(mZoomManager);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any failure, or when mListener held null.
        if (onScaleGestureListener == null) {
            return new ScaleGestureDetector.SimpleOnScaleGestureListener();
        }
        return onScaleGestureListener;
    }

    protected ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener(Object scaleDetator) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
        // The field is declared on ScaleGestureDetector itself, so the argument must be that class
        // or a subclass; the cast result may be null.
        Class wcClazz = Class.forName("android.view.ScaleGestureDetector");
        Field listenerF = wcClazz.getDeclaredField("mListener");
        listenerF.setAccessible(true);

        return (ScaleGestureDetector.OnScaleGestureListener) listenerF.get(scaleDetator);
    }

    /**
     * The returned object is handed straight to getScaleDetector, which reads a field declared on
     * android.webkit.ZoomManager from it.
     */
    protected abstract Object getZoomManager() throws NoSuchFieldException, IllegalAccessException;

    protected Object getScaleDetector(Object mZoomManager) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
        // getDeclaredField ignores inherited fields, so mScaleDetector must be declared directly
        // on ZoomManager.
        Class zmClazz = Class.forName("android.webkit.ZoomManager");
        Field scaleF = zmClazz.getDeclaredField("mScaleDetector");
        scaleF.setAccessible(true);

        return scaleF.get(mZoomManager);
    }

    protected void callUpdateMultiTouchSupport() {
        Method updateMultiTouchSupport;
        try {
            Class wv = Class.forName("android.webkit.WebView");
            // The method is looked up as declared on WebView taking one Context, and it is invoked
            // with this view's own context. Each checked failure is printed and swallowed.
            updateMultiTouchSupport = wv.getDeclaredMethod("updateMultiTouchSupport", Context.class);
            updateMultiTouchSupport.setAccessible(true);
            updateMultiTouchSupport.invoke(this, getContext());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
