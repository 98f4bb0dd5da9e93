/*
 * Makes WebView loads actually happen under Robolectric and reports them to the app's
 * WebViewClient. loadUrl and postUrl keep the base shadow's bookkeeping, then load posts a task to
 * the main looper. That task fetches the address with HttpURLConnection, follows redirects one by
 * one through shouldOverrideUrlLoading and keeps cookies in the CookieManager. loadData and
 * loadDataWithBaseURL go through show, which reports start and finish around the given text. Both
 * paths store the text in page: getPage exposes it to tests, and onDraw renders it once shown has
 * turned drawing on. Every callback waits for the main looper to be idled, and a destroyed view
 * gets no further callbacks.
 */
package ru.pelraro.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The part of a WebView that Robolectric leaves out: the page loads. An http(s) address is fetched (from the
 * replacement server) with the app's cookies, and the app's WebViewClient hears of it as from a browser: page started,
 * each redirect offered to shouldOverrideUrlLoading (and, when the app lets it go on, started), the page's cookies
 * kept, an error where the host can't be reached, page finished. Data handed to the view (loadData,
 * loadDataWithBaseURL) starts and finishes likewise. postUrl sends a form, as the user's tap on a page's button does.
 * It runs no script; it draws the page's text, plainly. Nothing more.
 */
@Implements(WebView.class)
public class ShadowAppWebView extends ShadowWebView {

    /**
     * A single load makes at most MAX_REDIRECTS + 1 requests.
     */
    private static final int MAX_REDIRECTS = 20;

    @RealObject
    private WebView webView;

    /**
     * Written only on the main thread by show and load; null after a failed fetch, and an empty
     * string when a response has no body stream.
     */
    private String page;

    /** The text of the page or data the view holds now (null before any). */
    public String getPage() {
        return page;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The base shadow keeps its own record of the address before the fetch is queued.
        super.loadUrl(url, additionalHttpHeaders);
        // An address that is not http or https is recorded by the base shadow but never fetched or
        // reported to the client.
        load("GET", url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Recorded in the base shadow as a load with no headers, so to the base shadow a POST
        // looks like any other load.
        super.loadUrl(url, Collections.<String, String>emptyMap());
        load("POST", url, postData);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // With no history address the client is told about:blank, as for loadData; baseUrl is
        // never the reported address.
        show(historyUrl == null ? "about:blank" : historyUrl, data);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        show("about:blank", data);
    }

    /** The view takes the place its parent gives it, as the browser's view does through the view's own setFrame. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View's own setFrame on the real view, so it gets the size its parent lays out and
        // onDraw sees a real getWidth.
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /**
     * Draws the page's text, as plain lines in the page's default font size; no styles, images or layout.
     */
    @Implementation
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first page or data arrives, or after a failed fetch.
        if (page == null) {
            return;
        }
        // Head, style and script elements are removed with their content before fromHtml. The
        // backreference makes each element end at the closing tag of its own name, ignoring case
        // and spanning lines.
        CharSequence text = Html.fromHtml(page.replaceAll("(?is)<(head|style|script)\\b.*?</\\1>", ""));
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Scaled by density to pixels: a default size of 16 at density 2 draws 32-pixel text.
        paint.setTextSize(getSettings().getDefaultFontSize() * webView.getResources().getDisplayMetrics().density);
        // At least 1, so StaticLayout gets a positive width even before the view is laid out or
        // when padding fills it.
        int width = Math.max(webView.getWidth() - webView.getPaddingLeft() - webView.getPaddingRight(), 1);
        canvas.save();
        // Text starts inside the padding; save and restore keep the translation from reaching
        // whatever draws after this view.
        canvas.translate(webView.getPaddingLeft(), webView.getPaddingTop());
        StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build().draw(canvas);
        canvas.restore();
    }

    private void show(final String url, final String data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A view destroyed between the post and the run hears nothing.
                if (wasDestroyCalled()) {
                    return;
                }
                WebViewClient client = client();
                client.onPageStarted(webView, url, null);
                // page changes between the two callbacks, so the client sees the new text at
                // onPageFinished but not at onPageStarted.
                page = data;
                shown();
                client.onPageFinished(webView, url);
            }
        });
    }

    private void load(final String method, final String url, final byte[] body) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return;
        }
        // A browser loads after the call returns and tells the client on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The client is read once per load, so a client set while a load is running hears
                // only of later loads.
                WebViewClient client = client();
                String current = url;
                String currentMethod = method;
                byte[] currentBody = body;
                client.onPageStarted(webView, current, null);
                // The destroy check runs before every request, so destroying the view partway
                // through a redirect chain stops it with no further callback.
                for (int redirects = 0; redirects <= MAX_REDIRECTS && !wasDestroyCalled(); redirects++) {
                    try {
                        HttpURLConnection connection = fetch(current, currentMethod, currentBody);
                        String location = connection.getHeaderField("Location");
                        // A 3xx without a Location header is treated as the final page, and its
                        // body is read.
                        if (connection.getResponseCode() / 100 == 3 && location != null) {
                            // Relative locations resolve against the current address: a Location
                            // of /next received on a page under /a/b leads to /next on the same
                            // host.
                            String next = new URL(new URL(current), location).toString();
                            // A true result abandons the load: no finished callback is sent, and
                            // page keeps its previous value.
                            if (client.shouldOverrideUrlLoading(webView, next)) {
                                return;
                            }
                            current = next;
                            // Every followed redirect becomes a bodyless GET, 307 and 308
                            // included, so a form's data goes only to the first address.
                            currentMethod = "GET";
                            currentBody = null;
                            client.onPageStarted(webView, current, null);
                            continue;
                        }
                        page = read(connection);
                    } catch (IOException e) {
                        // A failure clears the page, so getPage gives null. An unresolved host is
                        // reported as ERROR_HOST_LOOKUP, and every other I/O failure, timeouts
                        // included, as ERROR_CONNECT.
                        page = null;
                        client.onReceivedError(webView, e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                                : WebViewClient.ERROR_CONNECT, String.valueOf(e), current);
                    }
                    // The finished callback still follows an error, unless the view was destroyed
                    // during the request.
                    if (!wasDestroyCalled()) {
                        shown();
                        client.onPageFinished(webView, current);
                    }
                    return;
                }
            }
        });
    }

    private void shown() {
        // onDraw is called only once the will-not-draw flag is off; invalidate asks for a redraw
        // with the new page.
        webView.setWillNotDraw(false);
        webView.invalidate();
    }

    private WebViewClient client() {
        // With no client set, a fresh default client takes the callbacks, so redirects are
        // followed.
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    private HttpURLConnection fetch(String url, String method, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The load loop follows redirects itself, so that each hop is offered to the client and
        // keeps its own cookies.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        // Cookies are looked up per address, so each redirect hop sends the cookies for its own
        // host and path.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        if (getSettings().getUserAgentString() != null) {
            connection.setRequestProperty("User-Agent", getSettings().getUserAgentString());
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Any body is labelled as url-encoded form data; only postUrl passes one.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // getResponseCode sends the request and waits for the headers, so cookies are stored
        // before the caller reads Location or the body.
        connection.getResponseCode();
        List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String cookie : setCookies) {
                // Each Set-Cookie header is stored against the address that sent it, before the
                // next hop is requested.
                CookieManager.getInstance().setCookie(url, cookie);
            }
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // 4xx and 5xx bodies come from the error stream, so error pages still show; a null stream
        // means there is no body.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream; the body is decoded as UTF-8 whatever charset the
            // response declares.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
