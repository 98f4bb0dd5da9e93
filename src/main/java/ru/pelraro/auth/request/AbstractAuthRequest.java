/*
 * Extends ContextRequest with parsing of the sign-in answer. After the base processing, the HTTP
 * code and the JSON status decide the ResponseStatus, and the matching fields are stored for
 * callers to read through the getters. A parse failure or an unknown answer becomes ERROR, so
 * callers see ERROR for any answer this class cannot use.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * Base of the sign-in requests. Reads the sign-in answer (mob_json): the status, the session cookie,
 * the security tokens and, when a second step is needed, its page address and cookie.
 */
@Log.LogConfig(level = Log.Level.V, tag = "AbstractAuthRequest")
public abstract class AbstractAuthRequest extends ContextRequest {
    private static final Log LOG = Log.forClass(AbstractAuthRequest.class);
    private String mSecurityTokens;
    private String mSecondStepUrl;
    private String mSecstepCookieHeader;
    private boolean mCaptchaRequired;
    private int mErrorCode;

    public AbstractAuthRequest(Context context, HostProvider hostProvider) {
        super(context, hostProvider);
    }

    @Override
    protected void processResponse(RawResponse rawResponse) {
        super.processResponse(rawResponse);
        if (rawResponse.getCode() != HttpURLConnection.HTTP_OK) {
            setStatus(ResponseStatus.ERROR);
            return;
        }
        try {
            final JSONObject json = new JSONObject(rawResponse.getText());
            final String status = json.optString("status");
            // error_code and captcha are read for every status; missing keys give 0 and false.
            mErrorCode = json.optInt("error_code");
            mCaptchaRequired = json.optBoolean("captcha");
            if ("ok".equals(status)) {
                // Tokens are kept as the JSON text of the object, or null when the answer has
                // none.
                final JSONObject tokens = json.optJSONObject("tokens");
                mSecurityTokens = tokens == null ? null : tokens.toString();
                setStatus(ResponseStatus.OK);
            } else if ("fail".equals(status)) {
                setStatus(ResponseStatus.INVALID_LOGIN);
            } else if ("secstep".equals(status)) {
                // A missing secstep_url gives an empty string, not null. The secstep cookie from
                // the connection is stored as a ready header, so a value abc becomes
                // "secstep=abc"; it is null when the server sent no such cookie.
                mSecondStepUrl = json.optString("secstep_url");
                final String cookie = extractCookie(getConnection(), "secstep");
                mSecstepCookieHeader = cookie == null ? null : "secstep=" + cookie;
                setStatus(ResponseStatus.MAIL_SECOND_STEP_REQUIRED);
            } else if ("oauth".equals(status)) {
                setStatus(ResponseStatus.OAUTH_REQUIRED);
            } else if ("oauth_outlook".equals(status)) {
                setStatus(ResponseStatus.OAUTH_OUTLOOK_REQUIRED);
            } else if ("doregistration".equals(status)) {
                setStatus(ResponseStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED);
            } else if ("mail_server_settings".equals(status)) {
                setStatus(ResponseStatus.MAIL_SERVER_SETTINGS_REQUIRED);
            } else if ("mrim_disabled".equals(status)) {
                setStatus(ResponseStatus.MRIM_DISABLED);
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            LOG.errorWithThrowable("Cannot parse auth answer", e);
            setStatus(ResponseStatus.ERROR);
        }
    }

    public String getSecurityTokens() {
        return mSecurityTokens;
    }

    public String getSecondStepUrl() {
        return mSecondStepUrl;
    }

    public String getSecstepCookieHeader() {
        return mSecstepCookieHeader;
    }

    public boolean isCaptchaRequired() {
        return mCaptchaRequired;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
