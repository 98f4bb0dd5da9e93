/*
 * Google variant of the OAuth WebView screen. It reads a login hint from the intent and, after the
 * token exchange, fetches the account email with a GoogleGetEmailRequest.
 */
package ru.pelraro.auth.webview;

import ru.pelraro.auth.request.GoogleGetEmailRequest;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleOauth2AccessTokenActivity")
public class GoogleOauth2AccessTokenActivity extends OAuthAccessTokenActivity {

    private static final Log log = Log.forClass(GoogleOauth2AccessTokenActivity.class);

    @Override
    protected String getAdditionalUrlParams() {
        // Asks for offline access, so that a refresh token is issued, and forces the consent
        // prompt. The base class appends these only when the login hint is non-empty.
        StringBuilder urlAdditionalParams = new StringBuilder("&access_type=offline&approval_prompt=force");
        urlAdditionalParams.append("&login_hint=").append(getLoginHint());
        return urlAdditionalParams.toString();
    }

    @Override
    protected String getLoginHint() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing extras bundle or key yields "", which makes the base class skip the
            // additional URL parameters.
            String loginHint = getIntent().getExtras().getString("oauth2_login_hint");
            return loginHint != null ? loginHint : "";
        } else {
            return "";
        }
    }

    @Override
    protected String fetchEmail(String accessToken) {
        GoogleGetEmailRequest getEmailRequest = new GoogleGetEmailRequest(accessToken);
        // Called from the base class's background task, so this synchronous request does not block
        // the UI.
        getEmailRequest.executeRequest();
        return getEmailRequest.getEmail();
    }
}
