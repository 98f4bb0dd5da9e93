/*
 * Runs an OAuth 2.0 authorization-code sign-in in a WebView. onCreate builds an AuthorizationFlow
 * from the intent's AuthParams and loads its authorization URL, with subclass parameters appended
 * when a login hint exists. When a page under the redirect URI finishes loading, a
 * TokenRetrievalTask pulls the code from the URL, exchanges it for tokens and asks the subclass
 * for the account email on a background thread. onPostExecute then returns the tokens, expiry and
 * email, or an error message, as extras and finishes. urlHandled keeps a redirect from starting
 * another task once one is running, and finished lets onResume close the screen after a success.
 */
package ru.pelraro.auth.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.net.URLDecoder;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@SuppressLint("SetJavaScriptEnabled")
public abstract class OAuthAccessTokenActivity extends BaseWebViewActivity {

    private static final Log log = Log.forClass(OAuthAccessTokenActivity.class);

    private SharedPreferences preferences;
    private WebView webView;
    private AuthorizationFlow authFlow;
    /**
     * Set on the background thread after a successful exchange. onResume finishes the activity if
     * it comes back to the foreground after that.
     */
    private boolean finished;
    /**
     * Set true once the task starts on the redirect URL, so redirect pages finishing after that do
     * not launch another task.
     */
    boolean urlHandled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("Starting task to retrieve request token.");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The bearer access method means the resulting tokens are meant to be sent in an
        // Authorization: Bearer header.
        authFlow = new AuthorizationFlow(preferences, new AuthParams(getIntent(), BearerToken.authorizationHeaderAccessMethod()));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setSavePassword(false);

        FrameLayout frameLayout = (FrameLayout) findViewById(AppResources.id.webview_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        frameLayout.addView(webView, params);

        String authorizationUrl = authFlow.getAuthorizationUrl();

        // Subclasses that return an empty hint get the flow's URL unchanged.
        if (!TextUtils.isEmpty(getLoginHint())) {
            authorizationUrl += getAdditionalUrlParams();
        }

        log.info("Using authorizationUrl = " + authorizationUrl);
        urlHandled = false;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("onPageStarted : " + url + " handled = " + urlHandled);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("onPageFinished : " + url + " handled = " + urlHandled);
                if (url.startsWith(authFlow.getRedirectUri())) {
                    // The redirect page stays hidden while the token request runs, and any other
                    // page is shown again.
                    webView.setVisibility(View.INVISIBLE);
                    if (!urlHandled) {
                        new TokenRetrievalTask(url, authFlow).execute();
                    }
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Stored WebView usernames and passwords are cleared before the authorization page loads.
        WebViewDatabase.getInstance(this).clearUsernamePassword();

        webView.loadUrl(authorizationUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info("onResume called with " + finished);
        if (finished == true) {
            finish();
        }
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    /**
     * Called from doInBackground, so implementations run off the UI thread and may block on the
     * network.
     */
    protected abstract String fetchEmail(String accessToken);

    protected abstract String getAdditionalUrlParams();

    protected abstract String getLoginHint();

    /**
     * Carries either a token response plus email, or an error message, from the background thread
     * to onPostExecute. All fields stay null when the redirect had no code.
     */
    private static class TokenResult {
        private static final Log log = Log.forClass(TokenResult.class);
        private TokenResponse response;
        private String realEmail;
        private String error;

        public TokenResponse getResponse() {
            return response;
        }

        public void setResponse(TokenResponse response) {
            this.response = response;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setRealEmail(String email) {
            realEmail = email;
        }


        public String getRealEmail() {
            return realEmail;
        }
    }

    private class TokenRetrievalTask extends AsyncTask<Uri, Void, TokenResult> {

        private final Log log = Log.forClass(TokenRetrievalTask.class);
        String url;

        public TokenRetrievalTask(String url, AuthorizationFlow authFlow) {
            this.url = url;
        }

        @Override
        protected TokenResult doInBackground(Uri... params) {
            TokenResult result = new TokenResult();
            TokenResponse tokenResponse = null;
            // Checks the redirect prefix again so that no flag is set and no exchange is made for
            // any other URL.
            if (url.startsWith(authFlow.getRedirectUri())) {
                log.info("Redirect URL found" + url);
                urlHandled = true;

                try {
                    // A redirect without "code=", such as one carrying only an error parameter,
                    // leaves both response and error unset.
                    if (url.indexOf("code=") != -1) {
                        String code = extractCode(url);
                        log.info("Found code");
                        tokenResponse = authFlow.exchangeCode(code);
                        result.setResponse(tokenResponse);

                        // If fetchEmail throws, the response is already set and the error is
                        // recorded, so deliverResult still returns the tokens, with a null email.
                        // finished stays false in that case.
                        String realEmail = fetchEmail(tokenResponse.getAccessToken());
                        result.setRealEmail(realEmail);
                        finished = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // getMessage may be null. With no response set, deliverResult then sets no
                    // result.
                    result.setError(e.getMessage());
                }

            } else {
                log.info("Not doing anything for url " + url);
            }
            return result;
        }

        // Reads the URL-decoded value of the "code" query parameter.
        private String extractCode(String url) throws Exception {
            String marker = "code=";
            // Reads up to the next '&' or the end: "cb?code=4%2Fab&state=x" yields "4%2Fab", which
            // decodes to "4/ab".
            int codeStart = url.indexOf(marker) + marker.length();
            StringBuilder str = new StringBuilder();
            for (int i = codeStart; i < url.length(); i++) {
                if (url.charAt(i) == '&') {
                    return URLDecoder.decode(str.toString(), "UTF-8");
                }
                str.append(url.charAt(i));
            }
            return URLDecoder.decode(str.toString(), "UTF-8");
        }


        @Override
        protected void onPostExecute(TokenResult result) {
            // Runs on the UI thread, where setResult and finish may be called.
            deliverResult(result);
        }

        protected void deliverResult(TokenResult result) {
            TokenResponse tokenResponse = result.getResponse();
            Intent data = new Intent();
            // With neither a response nor an error, setResult is never called, so the caller
            // receives RESULT_CANCELED with no data.
            if (tokenResponse != null) {
                data.putExtra("login_extra_access_token", tokenResponse.getAccessToken());
                data.putExtra("login_extra_refresh_token", tokenResponse.getRefreshToken());
                // getExpiresInSeconds returns a Long, so it is stored as a Serializable extra,
                // which is null when the server sent no expiry.
                data.putExtra("access_token_expired_time", tokenResponse.getExpiresInSeconds());
                data.putExtra("PARAMETR_REAL_EMAIL", result.getRealEmail());
                setResult(RESULT_OK, data);
            } else if (!TextUtils.isEmpty(result.getError())) {
                data.putExtra("login_extra_get_tokens_error", result.getError());
                // An error also comes back as RESULT_OK, so the caller must check for the
                // login_extra_get_tokens_error extra.
                setResult(RESULT_OK, data);
            }
            finish();
        }

    }
}
