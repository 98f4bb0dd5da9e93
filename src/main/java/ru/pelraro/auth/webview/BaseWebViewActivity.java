/*
 * Base screen for web-based sign-in. It inflates the shared webview layout and sets up the action
 * bar. Both the system back key and the toolbar home button first step back through the subclass's
 * WebView history, and they leave the activity only when there is no earlier page.
 */
package ru.pelraro.auth.webview;

import android.os.Bundle;
import android.webkit.WebView;

import ru.pelraro.resources.AppResources;
import ru.pelraro.auth.BaseActionBarActivity;

public abstract class BaseWebViewActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.webview_activity);
        initActionBar();
    }

    @Override
    public void onBackPressed() {
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onToolbarHomeButtonClicked() {
        if (!handleBack()) {
            super.onToolbarHomeButtonClicked();
        }
    }

    private boolean handleBack() {
        // getWebView must return a non-null view whenever back can be pressed, because it is
        // dereferenced without a check.
        WebView webView = getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    protected abstract WebView getWebView();

}
