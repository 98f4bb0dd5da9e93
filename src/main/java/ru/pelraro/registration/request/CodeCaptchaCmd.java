/*
 * Posts a captcha value, its captcha identifier and the registration id to the signup confirmation
 * endpoint, as one reg_token JSON field plus the email. prepareConnection does not call
 * super.prepareConnection. It sets the POST method, the output flag and caching itself, writes the
 * body through writeRequestBody, and sends the account cookie as the bare Cookie header. A 449
 * reply becomes CAPCHA with field errors from checkValues; any other error status becomes ERROR
 * with whatever getErrorMessage returns. Callers read those errors through getErrList.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.RawResponse;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CodeCaptchaCmd")
public class CodeCaptchaCmd extends RegServerRequest {

    private static final Log LOG = Log.forClass(CodeCaptchaCmd.class);
    /**
     * Sent in the JSON under "capcha", next to the id and the typed value.
     */
    private String mCapcha;
    /**
     * Sent in the JSON under "value".
     */
    private String mCode;
    private List<ErrorValues> mErrList;
    private static final String ATTR_CAPCHA = "capcha";
    private static final String ATTR_ID = "id";
    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_EMAIL = "email";
    private static final int PARAM_CONNECT_TIMEOUT = 20000;
    private static final int PARAM_READ_TIMEOUT = 30000;

    public CodeCaptchaCmd(Context context, AccountData accountData,
            String capcha, String code, Bundle params) {
        super(context, accountData, params);
        mCapcha = capcha;
        mCode = code;

    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        try {
            JSONObject regAnket = new JSONObject();
            regAnket.put(ATTR_ID, getAccountData().getId());
            regAnket.put(ATTR_CAPCHA, mCapcha);
            regAnket.put(ATTR_VALUE, mCode);
            // The resulting field is reg_token={"id":...,"capcha":...,"value":...}.
            // CheckCaptchaCmd uses reg_anketa with a different key set.
            parameters.add(new BasicNameValuePair(ATTR_REG_TOKEN, regAnket
                    .toString()));
            // This line sits inside the try, so a JSON failure drops the email as well and leaves
            // the parameter list empty.
            parameters.add(new BasicNameValuePair(ATTR_EMAIL, getAccountData().getEmail()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameters;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection)
            throws IOException {
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);
        connection.setDoInput(true);
        // The Cookie header is set before writeRequestBody, because request properties cannot be
        // changed once the output stream has connected the request.
        setUpSession(connection);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The body is written here rather than by super.prepareConnection, which this override
            // never calls.
            writeRequestBody(connection);
        } catch (ProtocolException e) {
            // The exception is only printed. The steps after the failing call are skipped, and the
            // connection continues as configured up to that point.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getText());
            String body = jsonResponse.getString("body");
            int status = jsonResponse.getInt("status");
            // 449 is treated as a captcha challenge, so the status becomes CAPCHA rather than
            // ERROR.
            if (status == 449) {
                setStatus(Request.ResponseStatus.CAPCHA);
                mErrList = checkValues(body);
            } else {
                List<ErrorValues> errorList = getErrorMessage(status, body);
                // With no mapped errors the status is still ERROR, but mErrList keeps its previous
                // value, which may be null.
                if (errorList.size() > 0) {
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrList = errorList;
                } else {
                    setStatus(Request.ResponseStatus.ERROR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public List<ErrorValues> getErrList() {
        return mErrList;
    }

    @Override
    protected String getLogTag() {

        return null;
    }

    protected void setUpSession(URLConnection connection) {
        // Sends the bare cookie value, without the "mrcu=" prefix that CheckCaptchaCmd adds.
        connection.setRequestProperty("Cookie", getAccountData().getCookie());

    }

    @Override
    protected Uri createUrl(HostProvider mailHostProvider) {
        Uri.Builder uriBuilder = mailHostProvider.createUriBuilder();

        return uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("signup").appendPath("confirm").build();
    }
}
