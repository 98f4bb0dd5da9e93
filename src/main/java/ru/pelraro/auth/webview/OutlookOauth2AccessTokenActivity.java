/*
 * Outlook variant of the OAuth WebView screen. It supplies no login hint and no extra URL
 * parameters, so the flow's authorization URL is used as built. After the token exchange it
 * fetches the account email with an OutlookGetEmailRequest.
 */
package ru.pelraro.auth.webview;

import ru.pelraro.auth.request.OutlookGetEmailRequest;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OutlookOauth2AccessTokenActivity")
public class OutlookOauth2AccessTokenActivity extends OAuthAccessTokenActivity {

    private static final Log log = Log.forClass(OutlookOauth2AccessTokenActivity.class);

    @Override
    protected String getLoginHint() {
        return "";
    }

    @Override
    protected String getAdditionalUrlParams() {
        return "";
    }

    @Override
    protected String fetchEmail(String accessToken) {
        OutlookGetEmailRequest getEmailRequest = new OutlookGetEmailRequest(accessToken);
        // Runs on the base class's background task, so this synchronous request does not block the
        // UI.
        getEmailRequest.executeRequest();
        return getEmailRequest.getEmail();
    }
}
