/*
 * Sends the typed captcha answer, the registration id and the email to the signup confirmation
 * endpoint, with the account cookie attached as mrcu. The base request class drives the call:
 * createUrl and prepareConnection shape the HTTP request, prepareBodyParams supplies the form
 * fields, and onRespOk or onRespError record the outcome. On success the response body is kept for
 * getCookieUrl. On failure the parsed errors are kept for getErrorList. onExecuteCommand hands the
 * command to a secret visitor.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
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

@Log.LogConfig(level = Log.Level.V, tag = "CheckCaptchaCmd")
public class CheckCaptchaCmd extends RegServerRequest implements
        SecretCommandExecution {
    /**
     * default timeout params
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20000;
    private static final int PARAM_READ_TIMEOUT = 30000;
    public static final String COOKIE = "Cookie";
    /**
     * Response body of a successful confirmation; it stays null until onRespOk parses one.
     */
    private String mCookieUrl;
    /**
     * Errors from the last failed reply; null after a success or when the error reply could not be
     * parsed.
     */
    private List<ErrorValues> mErrorList;
    private static final String CAPCHA = "capcha";
    private static final Log LOG = Log.forClass(CheckCaptchaCmd.class);
    private static final String REG_ANKETA = "reg_anketa";
    private static final String ID = "id";

    public CheckCaptchaCmd(Context context, AccountData accountData,
            Bundle params) {
        super(context, accountData, params);
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        try {
            JSONObject regAnket = new JSONObject();
            regAnket.put(CAPCHA, getAccountData().getCode());
            regAnket.put(ID, getAccountData().getId());
            parameters.add(new BasicNameValuePair(REG_ANKETA, regAnket
                    .toString()));
        } catch (JSONException e) {
            // If building the JSON fails, reg_anketa is left out, but the email field below is
            // still added.
            e.printStackTrace();
        }
        parameters.add(new BasicNameValuePair("email", getAccountData()
                .getEmail()));
        return parameters;
    }

    @Override
    protected void onRespOk(RawResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getText());
            String body = jsonResponse.getString("body");
            // The status is set only after "body" has been read, so a reply without "body" throws
            // first and leaves both the status and mCookieUrl unchanged.
            setStatus(Request.ResponseStatus.OK);
            mCookieUrl = body;
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getText());
            String body = jsonResponse.getString("body");
            int status = jsonResponse.getInt("status");
            // A 400 reply carries per-field errors in its body, which checkValues turns into
            // ErrorValues. Any other status goes through getErrorMessage. Both paths end with
            // ERROR.
            if (status == 400){
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = checkValues(body);
            } else {
                List<ErrorValues> errorList = getErrorMessage(status, body);
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = errorList;
            }
        } catch (JSONException e) {
            // An error reply that cannot be parsed leaves the status and mErrorList as they were.
            e.printStackTrace();
        }
    }
    
    public List<ErrorValues> getErrorList(){
        return mErrorList;
    }

    @Override
    protected String getLogTag() {

        return null;
    }

    @Override
    protected Uri createUrl(HostProvider mailHostProvider) {

        Uri.Builder uriBuilder = mailHostProvider.createUriBuilder();
        // Resolves to api/v1/user/signup/confirm?htmlencoded=false&client=mobile. CodeCaptchaCmd
        // and RegCapchaCmd post to the same path without the two query parameters.
        return uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("signup").appendPath("confirm")
                .appendQueryParameter("htmlencoded", String.valueOf(false))
                .appendQueryParameter("client", "mobile").build();
    }

    @Override
    public void prepareConnection(HttpURLConnection connection)
            throws IOException {
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);
        connection.setDoInput(true);
        // Request headers can only be set before the connection is connected, so the cookie is
        // attached here, before control passes to super.prepareConnection.
        setUpSession(connection);
        connection.setUseCaches(false);
        super.prepareConnection(connection);
    }

    public void setUpSession(URLConnection connection) {

        // Sends the account cookie under the name mrcu, as Cookie: mrcu=<cookie>. CodeCaptchaCmd
        // instead sends the bare cookie value.
        connection.setRequestProperty(COOKIE, "mrcu="
                + getAccountData().getCookie());
    }

    @Override
    public void onExecuteCommand(SecretVisitor visitor) {

        visitor.visit(this);

    }

    public String getCookieUrl() {

        return mCookieUrl;
    }

}
