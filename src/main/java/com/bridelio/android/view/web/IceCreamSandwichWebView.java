/*
 * Version-specific web view that switches to a software layer and gets the zoom manager its base
 * class needs by reading WebView's mZoomManager field directly.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.Field;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IceCreamSandwichWebView extends BasePreKitKatWebView {
    private void init() {
        // Software layer with no custom paint.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public IceCreamSandwichWebView(Context context) {
        this(context, null);
        init();

    }

    public IceCreamSandwichWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public IceCreamSandwichWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected Object getZoomManager() throws NoSuchFieldException, IllegalAccessException {
        // The field is declared on WebView, so the lookup uses WebView.class; getClass() would
        // give this subclass, where getDeclaredField would not find it.
        Class wvC = WebView.class;
        Field zmF = wvC.getDeclaredField("mZoomManager");
        zmF.setAccessible(true);
        return zmF.get(this);
    }
}
