/*
 * Asks the server to send a sign-in code to a phone, or to call the phone when requestCall is set,
 * and reads the JSON answer. The constructor fixes the query. processResponse fills the code
 * length, wait time, normalized phone and, on failure, an error, then sets the status. The getters
 * are meant to be read after that.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * Asks the server to send a sign-in code to a phone, by SMS or by a call.
 */
@Log.LogConfig(level = Log.Level.V, tag = "SendSmsCode")
public class SendSmsCode extends AbstractHttpRequest {
    private static final Log LOG = Log.forClass(SendSmsCode.class);
    private final String mPhone;
    private final boolean mRequestCall;
    private int mCodeSize;
    private int mWaitTime;
    private String mNormalizedPhone;
    /**
     * Stays null after a successful answer and is set on every failure.
     */
    private SendSmsError mError;

    public SendSmsCode(HostProvider hostProvider, String phone, boolean requestCall) {
        super(hostProvider);
        mPhone = phone;
        mRequestCall = requestCall;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder()
                .appendPath("cgi-bin")
                .appendPath("phone_code")
                .appendQueryParameter("phone", mPhone)
                .appendQueryParameter("call", mRequestCall ? "1" : "0")
                .appendQueryParameter("mob_json", "1")
                .build();
    }

    @Override
    protected void processResponse(RawResponse rawResponse) {
        try {
            final JSONObject json = new JSONObject(rawResponse.getText());
            // These three fields are read before the status check, so they are filled for failed
            // answers too. A missing key gives 0 for the numbers and the sent phone for the phone.
            mCodeSize = json.optInt("code_size");
            mWaitTime = json.optInt("wait");
            mNormalizedPhone = json.optString("phone", mPhone);
            // Success needs both HTTP 200 and status "ok". For example, a 200 with status "error"
            // and a 500 with "ok" both end in ERROR, with error_code and error taken from the body
            // (0 and an empty string when absent).
            if (rawResponse.getCode() == HttpURLConnection.HTTP_OK && "ok".equals(json.optString("status"))) {
                setStatus(ResponseStatus.OK);
            } else {
                mError = new SendSmsError(json.optInt("error_code"), json.optString("error"));
                setStatus(ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            LOG.errorWithThrowable("Cannot parse answer", e);
            // Code 0 and a null message mark a body that was not JSON. The parse fails at the
            // constructor, so code size, wait time and normalized phone keep their defaults of 0,
            // 0 and null.
            mError = new SendSmsError(0, null);
            setStatus(ResponseStatus.ERROR);
        }
    }

    @Override
    protected String getLogTag() {
        return "SendSmsCode";
    }

    public int getCodeSize() {
        return mCodeSize;
    }

    public int getWaitTime() {
        return mWaitTime;
    }

    public String getNormalizedPhone() {
        return mNormalizedPhone;
    }

    public SendSmsError getError() {
        return mError;
    }

    public static class SendSmsError {
        private final int mErrorCode;
        private final String mErrorMessage;

        SendSmsError(int errorCode, String errorMessage) {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }
}
