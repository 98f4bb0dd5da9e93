/*
 * Version-specific web view that drives pinch zoom by calling nativePinchBegin, nativePinchBy and
 * nativePinchEnd on a ContentViewCore object. Each call passes the native pointer read from that
 * object's mNativeContentViewCore field. The instance initializer reaches the ContentViewCore
 * through provider and AwContents fields, looking each one up on the runtime class of the object
 * holding it. The constructor resolves the three methods only when that walk succeeded. Each pinch
 * call is skipped unless all three methods resolved and the native pointer is non-zero.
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

@Log.LogConfig(level = Log.Level.D, tag = "AndroidLWebView")
public class LolipopWebView extends BaseWebView {
    private static final Log LOG = Log.forClass(LolipopWebView.class);
    private Method pinchBegin;
    private Method pinchBy;
    private Method pinchEnd;

    public LolipopWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // mContentViewCore was set by the instance initializer, which runs right after super
        // returns. When it is null, the methods stay unresolved, and every pinch call is skipped
        // by isPinchMethodsOk.
        if (mContentViewCore != null) {
            initPinchMethods();
        }
    }

    public LolipopWebView(Context context) {
        this(context, null);
    }

    public LolipopWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void pinchBegin(long timeMs, int x, int y) {
        try {
            // The native pointer is read twice here, once for the check and once as the argument.
            // A zero pointer, including the zero returned when the field read fails, skips the
            // call.
            if (isPinchMethodsOk() && getNativeContentViewCore() != 0) {
                // x and y are boxed as Integer, but the resolved signature takes float;
                // Method.invoke unboxes and widens each int to float.
                pinchBegin.invoke(mContentViewCore, getNativeContentViewCore(), timeMs, x, y);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    public void pinchBy(long timeMs, int x, int y, float magnifyDelta) {
        try {
            if (isPinchMethodsOk() && getNativeContentViewCore() != 0) {
                // x and y are boxed as Float explicitly to match (long, long, float, float,
                // float); a focus of 120 passes as 120.0f.
                pinchBy.invoke(mContentViewCore, getNativeContentViewCore(), timeMs, new Float(x), new Float(y), magnifyDelta);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    public void pinchEnd(long timeMs) {
        try {
            if (isPinchMethodsOk() && getNativeContentViewCore() != 0) {
                pinchEnd.invoke(mContentViewCore, getNativeContentViewCore(), timeMs);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    /**
     * All three methods must be resolved; one null disables every pinch call.
     */
    public boolean isPinchMethodsOk() {
        return pinchBegin != null && pinchBy != null && pinchEnd != null;
    }

    /**
     * Set once per instance by the initializer below; it is null when any field in the chain is
     * missing.
     */
    private Object mContentViewCore;

    {
        // This runs after super(context, attrs) returns and before the constructor body, so the
        // constructor's null check sees the result.
        mContentViewCore = getContentViewCore();
    }

    private Object getContentViewCore() {
        Object contentViewCore = null;
        try {
            Field mProviderF = WebView.class.getDeclaredField("mProvider");
            mProviderF.setAccessible(true);
            Object mProvider = mProviderF.get(this);

            // Each field is looked up on the runtime class of the object holding it, so no class
            // names are loaded by string here.
            Field mAwContentsF = mProvider.getClass().getDeclaredField("mAwContents");
            mAwContentsF.setAccessible(true);
            Object mAwContents = mAwContentsF.get(mProvider);

            Field mContentViewCoreF = mAwContents.getClass().getDeclaredField("mContentViewCore");
            mContentViewCoreF.setAccessible(true);
            contentViewCore = mContentViewCoreF.get(mAwContents);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return contentViewCore;
    }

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
        // The first long is the native pointer; the second is the event time.
        Class[] methodParameters = new Class[]{long.class, long.class};
        return mContentViewCore.getClass().getDeclaredMethod("nativePinchEnd", methodParameters);
    }

    private Method getPinchByMethod() throws NoSuchMethodException, ClassNotFoundException {
        // The parameters are pointer, event time, focus x, focus y and scale factor; the last
        // three are float.
        Class[] methodParameters = new Class[]{long.class, long.class, float.class, float.class, float.class};
        return mContentViewCore.getClass().getDeclaredMethod("nativePinchBy", methodParameters);
    }

    private Method getPinchBeginMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class[] methodParameters = new Class[]{long.class, long.class, float.class, float.class};
        return mContentViewCore.getClass().getDeclaredMethod("nativePinchBegin", methodParameters);
    }

    /**
     * The field is re-read on every call instead of cached, so a later change to it is seen by the
     * next pinch call. The cast unboxes a Long, and any lookup failure leaves the result at 0.
     */
    private long getNativeContentViewCore() {
        long mNativeContentViewCore = 0;
        try {
            Field mNativeContentViewCoreF = mContentViewCore.getClass().getDeclaredField("mNativeContentViewCore");
            mNativeContentViewCoreF.setAccessible(true);
            mNativeContentViewCore = (Long) mNativeContentViewCoreF.get(mContentViewCore);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return mNativeContentViewCore;
    }

    /**
     * This is declared after the initializer block but is still initialized before the constructor
     * body runs. Each callback returns true, so the detector continues the gesture and reports
     * incremental scale factors.
     */
    private final OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Focus is truncated to int here and widened back to float in pinchBy, so 120.7
            // reaches the native call as 120.0.
            pinchBy(detector.getEventTime(), (int) detector.getFocusX(), (int) detector.getFocusY(), detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            pinchBegin(detector.getEventTime(), (int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            pinchEnd(detector.getEventTime());
        }
    };

    @Override
    public OnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }
}
