/*
 * Version-specific web view that drives pinch zoom by calling pinchBegin, pinchBy and pinchEnd on
 * a gesture handler object reached through reflection. During construction, the instance
 * initializer walks from the provider through AwContents and ContentViewCore to get that handler.
 * The constructor then resolves the three pinch methods on the gesture handler class. The scale
 * gesture listener forwards the detector's begin, scale and end events into those methods,
 * truncating focus coordinates to int. If any pinch method could not be resolved, all three pinch
 * calls do nothing.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "KitKatWebView")
public class KitKatWebView extends BaseWebView {
    private static final Log LOG = Log.forClass(KitKatWebView.class);
    /**
     * These are resolved once in the constructor; each stays null when its lookup fails or is
     * never reached.
     */
    private Method pinchBegin;
    private Method pinchBy;
    private Method pinchEnd;
    /**
     * The field initializer runs after the WebView constructor returns, so the listener exists
     * before this class's constructor body runs.
     */
    private final OnScaleGestureListener mScaleGestureListener = new OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true marks the event as consumed, so the next getScaleFactor is measured
            // from this event and pinchBy gets an incremental factor. A focus of 120.7 becomes 120
            // through the int cast.
            pinchBy(detector.getEventTime(), (int) detector.getFocusX(), (int) detector.getFocusY(), detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to report onScale events for this gesture.
            pinchBegin(detector.getEventTime(), (int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Only the event time is passed; pinchEnd's resolved signature takes a single long.
            pinchEnd(detector.getEventTime());
        }
    };

    public KitKatWebView(Context context) {
        this(context, null);
    }

    public KitKatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KitKatWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initPinchMethods();
    }

    public void pinchBegin(long timeMs, int x, int y) {
        try {
            // The guard checks only that the methods resolved; the target is the handler captured
            // at construction. Access errors and exceptions thrown inside the call are swallowed
            // without logging.
            if (isPinchMethodsOk()) {
                pinchBegin.invoke(mGestureHandler, timeMs, x, y);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    public void pinchBy(long timeMs, int x, int y, float magnifyDelta) {
        try {
            if (isPinchMethodsOk()) {
                // The arguments are boxed as Long, Integer, Integer and Float, which Method.invoke
                // unboxes to the resolved (long, int, int, float) signature.
                pinchBy.invoke(mGestureHandler, timeMs, x, y, magnifyDelta);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    public void pinchEnd(long timeMs) {
        try {
            if (isPinchMethodsOk()) {
                pinchEnd.invoke(mGestureHandler, timeMs);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    /**
     * This is false if any one method is missing, which disables all three pinch calls together.
     */
    public boolean isPinchMethodsOk() {
        return pinchBegin != null && pinchBy != null && pinchEnd != null;
    }

    /**
     * Captured once per instance. It stays null if any step of the reflective walk throws.
     */
    private Object mGestureHandler;

    {
        // Instance initializers run after super(context, attrs) returns and before
        // initPinchMethods, so the WebView constructor has finished before the walk starts.
        mGestureHandler = getContentViewGestureHandler();
    }

    private Object getContentViewGestureHandler() {
        Object contentViewGestureHandler = null;
        try {
            // The chain is mProvider on WebView, mAwContents on WebViewChromium, mContentViewCore
            // on AwContents, and finally getContentViewGestureHandler on ContentViewCore. Each
            // member is looked up on the class named here, not on the object's runtime class.
            Field mProviderF = WebView.class.getDeclaredField("mProvider");
            mProviderF.setAccessible(true);
            Object mProvider = mProviderF.get(this);

            Class wcClazz = Class.forName("com.android.webview.chromium.WebViewChromium");
            Field mAwContentsF = wcClazz.getDeclaredField("mAwContents");
            mAwContentsF.setAccessible(true);
            Object mAwContents = mAwContentsF.get(mProvider);

            Class awcClazz = Class.forName("com.android.org.chromium.android_webview.AwContents");
            Field mContentViewCoreF = awcClazz.getDeclaredField("mContentViewCore");
            mContentViewCoreF.setAccessible(true);
            Object mContentViewCore = mContentViewCoreF.get(mAwContents);

            Class cvcClazz = Class.forName("com.android.org.chromium.content.browser.ContentViewCore");
            Method mGetContentViewGestureHandlerM = cvcClazz.getDeclaredMethod("getContentViewGestureHandler");
            mGetContentViewGestureHandlerM.setAccessible(true);
            contentViewGestureHandler = mGetContentViewGestureHandlerM.invoke(mContentViewCore);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return contentViewGestureHandler;
    }

    /**
     * A failure stops the sequence, so later methods stay null and isPinchMethodsOk reports false.
     */
    private void initPinchMethods() {
        try {
            pinchBegin = getPinchBeginMethod();
            pinchBegin.setAccessible(true);
            pinchBy = getPinchByMethod();
            pinchBy.setAccessible(true);
            pinchEnd = getPinchEndMethod();
            pinchEnd.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private Method getPinchEndMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class[] methodParameters = new Class[]{long.class};
        // pinchEnd is resolved with a single long parameter, the event time.
        Class gestureHandlerClass = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        return gestureHandlerClass.getDeclaredMethod("pinchEnd", methodParameters);
    }

    private Method getPinchByMethod() throws NoSuchMethodException, ClassNotFoundException {
        // The signature must match exactly: event time, focus x and y as int, and the scale factor
        // as float.
        Class[] methodParameters = new Class[]{long.class, int.class, int.class, float.class};
        Class gestureHandlerClass = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        return gestureHandlerClass.getDeclaredMethod("pinchBy", methodParameters);
    }

    private Method getPinchBeginMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class[] methodParameters = new Class[]{long.class, int.class, int.class};
        Class gestureHandlerClass = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        return gestureHandlerClass.getDeclaredMethod("pinchBegin", methodParameters);
    }

    @Override
    public OnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }
}
