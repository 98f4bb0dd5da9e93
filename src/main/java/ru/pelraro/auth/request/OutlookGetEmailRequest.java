/*
 * Reads the account email behind an Outlook access token from the live.net "me" endpoint, passing
 * the token as the access_token query parameter. processResponse takes emails.account from the
 * JSON reply and stores it. getEmail returns null until that parse succeeds.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OutlookGetEmailRequest")
public class OutlookGetEmailRequest extends AbstractHttpRequest {
    private static final Log log = Log.forClass(OutlookGetEmailRequest.class);

    private final String accessToken;
    private String email;

    public OutlookGetEmailRequest(String accessToken) {
        // No host provider is given because the URL is absolute.
        super(null);
        this.accessToken = accessToken;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        Uri.Builder b = new Uri.Builder();
        return Uri.parse("https://apis.live.net/v5.0/me?access_token=" + accessToken);
    }

    @Override
    protected void getPlatformSpecificParams(final Uri.Builder b) {

    }

    @Override
    protected void processResponse(RawResponse response) {
        try {
            JSONObject jResp = new JSONObject(response.getText());
            email = jResp.getJSONObject("emails").getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return "OutlookGetEmailRequest";
    }

    public String getEmail() {
        return email;
    }
}
