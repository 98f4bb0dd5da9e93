/*
 * Checks a phone code with the server and reads which addresses it unlocks. Any non-200 answer is
 * an error, and the body is never read. A 200 answer is parsed as JSON whose "status" picks OK,
 * INVALID_LOGIN ("fail") or ERROR. On OK, the addresses and the phone token become available
 * through the getters.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * Checks a code sent to a phone; the answer lists the addresses bound to the phone and gives a
 * phone token to sign in to one of them.
 */
@Log.LogConfig(level = Log.Level.V, tag = "SmsLoginRequest")
public class SmsLoginRequest extends AbstractHttpRequest {
    private static final Log LOG = Log.forClass(SmsLoginRequest.class);
    private final String mPhone;
    private final String mCode;
    /**
     * Filled only by an OK answer and handed out as is, so every caller of getEmails sees this
     * same list object.
     */
    private final List<String> mEmails = new ArrayList<String>();
    private String mPhoneToken;

    public SmsLoginRequest(HostProvider hostProvider, String phone, String code) {
        super(hostProvider);
        mPhone = phone;
        mCode = code;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder()
                .appendPath("cgi-bin")
                .appendPath("phone_auth")
                .appendQueryParameter("phone", mPhone)
                .appendQueryParameter("code", mCode)
                .appendQueryParameter("mob_json", "1")
                .build();
    }

    @Override
    protected void processResponse(RawResponse rawResponse) {
        if (rawResponse.getCode() != HttpURLConnection.HTTP_OK) {
            setStatus(ResponseStatus.ERROR);
            return;
        }
        try {
            final JSONObject json = new JSONObject(rawResponse.getText());
            final String status = json.optString("status");
            if ("ok".equals(status)) {
                final JSONArray emails = json.optJSONArray("emails");
                // A missing or non-array "emails" gives null, which skips the loop and leaves the
                // list empty. If getString throws for one entry, the entries added before it stay
                // in the list while the status becomes ERROR.
                for (int i = 0; emails != null && i < emails.length(); i++) {
                    mEmails.add(emails.getString(i));
                }
                // Null, not an empty string, when the key is absent.
                mPhoneToken = json.optString("phone_token", null);
                setStatus(ResponseStatus.OK);
            } else if ("fail".equals(status)) {
                // Any other or missing status value falls through to a generic ERROR.
                setStatus(ResponseStatus.INVALID_LOGIN);
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            LOG.errorWithThrowable("Cannot parse answer", e);
            setStatus(ResponseStatus.ERROR);
        }
    }

    @Override
    protected String getLogTag() {
        return "SmsLoginRequest";
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public String getPhoneToken() {
        return mPhoneToken;
    }
}
