/*
 * Abstract WebView base that logs the masked action of each touch event, forwards scroll changes
 * to an optional listener, and requires subclasses to supply a scale gesture listener. The scroll
 * range overrides only delegate to WebView, widening those methods to public.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

public abstract class BaseWebView  extends WebView {
    public BaseWebView(Context context) {
        this(context, null);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is dropped; WebView receives only context and attrs.
        super(context, attrs);
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The log line is written before delegating, and WebView's return value is passed back
        // unchanged.
        Log.d("BaseWebView", "onTouchEvent, action = " + getActionStr(ev));
        return super.onTouchEvent(ev);
    }

    /**
     * ACTION_UP is padded with two spaces to eleven characters, the length of ACTION_DOWN.
     * getActionMasked strips the pointer index, so a second finger going down maps to
     * ACTION_POINTER_DOWN. Actions not listed, such as ACTION_POINTER_UP, give an empty string.
     */
    public static String getActionStr(MotionEvent ev) {
        String actionStr;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                actionStr = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                actionStr = "ACTION_UP  ";
                break;
            case MotionEvent.ACTION_MOVE:
                actionStr = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                actionStr = "ACTION_POINTER_DOWN";
                break;
            case MotionEvent.ACTION_CANCEL:
                actionStr = "ACTION_CANCEL";
                break;
            default:
                actionStr = "";
        }
        return actionStr;
    }

    /**
     * Each subclass returns its own version-specific listener.
     */
    public abstract ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener();

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // WebView handles the change first; the listener, if set, then gets the new left and top
        // followed by the old left and top.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l ,t ,oldl, oldt);
        }
    }

    /**
     * One optional listener: null, the default, turns forwarding off, and each set replaces the
     * previous one.
     */
    private OnScrollChangeListener scrollListener;

    public void setScrollListener(OnScrollChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
