package ru.pelraro.auth.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MailSecondStepActivity")
@SuppressLint("SetJavaScriptEnabled")
public class MailSecondStepActivity extends BaseWebViewActivity {

    private final static Log log = Log.forClass(MailSecondStepActivity.class);

    private SharedPreferences preferences;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("Starting task to retrieve request token.");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        // JavaScript is enabled for the page, while the WebView is told not to save passwords.
        webView.getSettings().setSavePassword(false);

        FrameLayout frameLayout = (FrameLayout) findViewById(AppResources.id.webview_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        frameLayout.addView(webView, params);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("onPageStarted : " + url);
                // Matching happens as navigation starts, so the activity finishes without waiting
                // for the result page to load.
                if (url.startsWith("http://mobile-auth/success?token=")) {
                    saveTsa(MailSecondStepActivity.this, readTsaFromCookie());
                    // Takes everything after "token=", so "...success?token=abc&x=1" yields
                    // "abc&x=1".
                    String paramToken = url.substring("http://mobile-auth/success?token=".length());
                    // The launching intent is reused as the result, so its url and secstep_cookie
                    // extras go back along with the token.
                    setResult(RESULT_OK, getIntent().putExtra("token", paramToken));
                    finish();
                } else if (url.startsWith("http://mobile-auth/fail")) {
                    setResult(RESULT_CANCELED, new Intent().putExtra("fail", true));
                    finish();
                } else if (url.startsWith("http://mobile-auth/error")) {
                    setResult(RESULT_CANCELED, new Intent().putExtra("internal_error", true));
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("onPageFinished : " + url);
            }
        });

        // Cookies are set before loadUrl so the first request already carries them.
        setupCookies();
        webView.loadUrl(getUrl());
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @SuppressWarnings("deprecation")
    protected void setupCookies() {
        // CookieSyncManager must be created before its getInstance is used, and sync pushes the
        // cookies to storage on platforms that still rely on it.
        CookieSyncManager.createInstance(webView.getContext());

        String url = getUrl();

        // The extra is passed unchanged, so it must already be in name=value cookie form.
        CookieManager.getInstance().setCookie(url, getSecstepCookie());

        String tsa = loadTsa(this);
        if (!TextUtils.isEmpty(tsa)) {
            CookieManager.getInstance().setCookie(url, "tsa=" + tsa);
        }

        CookieSyncManager.getInstance().sync();
    }

    @SuppressWarnings("deprecation")
    protected String readTsaFromCookie() {
        // getCookie returns every cookie for the URL as "a=1; b=2". The last tsa= entry wins, and
        // the result is null when there is none.
        String cookieHeader = CookieManager.getInstance().getCookie(getUrl());
        String[] split = cookieHeader.split(";");
        String result = null;
        for (String s : split) {
            s = s.trim();
            if (s.startsWith("tsa=")) {
                log.debug("tsa cookie found");
                result = s.substring("tsa=".length());
            }
        }
        return result;
    }

    public static void saveTsa(final Context context, String tsa) {
        // Uses the "pref" file, which is separate from the default preferences read in onCreate.
        final SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // commit writes synchronously. Storing null removes the key, so loadTsa then returns null.
        prefs.edit().putString("tsa", tsa).commit();
    }

    public static String loadTsa(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return prefs.getString("tsa", null);
    }

    protected String getUrl() {
        // Null when the launching intent has no "url" extra.
        return getIntent().getStringExtra("url");
    }

    protected String getSecstepCookie() {
        return getIntent().getStringExtra("secstep_cookie");
    }

}
