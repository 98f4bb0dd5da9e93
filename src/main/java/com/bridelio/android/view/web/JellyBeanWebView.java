/*
 * Version-specific web view that finds the zoom manager one level deeper. It reads WebView's
 * mProvider object, then reads an mZoomManager field declared on that provider's runtime class.
 * Reflection errors propagate to the base class, which then falls back to a default listener.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.Field;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBeanWebView extends BasePreKitKatWebView {
    public JellyBeanWebView(Context context) {
        this(context, null);
    }

    public JellyBeanWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JellyBeanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected Object getZoomManager() throws NoSuchFieldException, IllegalAccessException {
        // Two reads: mProvider on WebView, then mZoomManager on whatever class the provider turns
        // out to be.
        final Object webViewClassicProvider = getProvider();
        return getZoomManagerFromProvider(webViewClassicProvider);
    }

    private Object getZoomManagerFromProvider(Object webViewClassicProvider) throws NoSuchFieldException, IllegalAccessException {
        // The provider's runtime class is used, and getDeclaredField skips inherited fields, so
        // mZoomManager must be declared on that exact class or NoSuchFieldException is thrown.
        Class zmC = webViewClassicProvider.getClass();
        Field zmF = zmC.getDeclaredField("mZoomManager");
        zmF.setAccessible(true);
        return zmF.get(webViewClassicProvider);
    }

    private Object getProvider() throws NoSuchFieldException, IllegalAccessException {
        Class wvC = WebView.class;
        Field pF = wvC.getDeclaredField("mProvider");
        pF.setAccessible(true);
        return pF.get(this);
    }

}
