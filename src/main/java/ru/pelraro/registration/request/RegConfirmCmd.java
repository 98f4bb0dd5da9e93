/*
 * Posts the shared registration fields plus an auth token to api/v1/user/signup/mobile/confirm.
 * When the reply's status field is 200, it keeps the body as the value of getCookieUrl. Other
 * replies set the status to ERROR and fill getErrorList as the other registration commands do:
 * field errors for 400, one mapped error for known codes, and nothing otherwise.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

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

public class RegConfirmCmd extends RegServerRequest implements RegistrationCommandExecution {
    /**
     * Same name and value as the public constant in RegServerRequest, which this private one
     * shadows inside the class.
     */
    private static final String ATTR_AUTH_TOKEN = "auth_token";
    private final String mAuthToken;
    private ArrayList<ErrorValues> mErrList = null;
    private String mCookieUrl;

    public RegConfirmCmd(Context context, AccountData data, String authToken, Bundle bundle) {
        super(context, data, bundle);
        mAuthToken = authToken;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        // The auth token is appended after all common fields, including the optional password.
        List<NameValuePair> list = getRegList();
        list.add(new BasicNameValuePair(ATTR_AUTH_TOKEN, mAuthToken));
        return list;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrList;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder().appendPath("api").appendPath("v1")
                .appendPath("user").appendPath("signup").appendPath("mobile").appendPath("confirm")
                .appendQueryParameter("htmlencoded", String.valueOf(false))
                .appendQueryParameter("client", "mobile").build();
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String body = obj.getString("body");
            int status = obj.getInt("status");

            // If the reply text or its body or status fields fail to parse, the exception is only
            // printed and neither the status nor mErrList changes.
            switch (status) {
                case 400:
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrList = checkValues(body);
                    break;
                default:
                    ArrayList<ErrorValues> errListTmp = getErrorMessage(status, body);
                    if (errListTmp.size() > 0) {
                        setStatus(Request.ResponseStatus.ERROR);
                        mErrList = errListTmp;
                    } else {
                        setStatus(Request.ResponseStatus.ERROR);
                    }
            }
        } catch (JSONException e) {          
            e.printStackTrace();
        }
    }

    @Override
    protected void onRespOk(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String body = obj.getString("body");
            // OK is set only after body was read, so a missing body leaves the status unchanged
            // and, on a fresh command, getCookieUrl null.
            setStatus(Request.ResponseStatus.OK);
            mCookieUrl = body;
        } catch (JSONException e) {          
            e.printStackTrace();
        }
    }

    public String getCookieUrl() {
        return mCookieUrl;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    public void onExecuteCommand(RegistrationVisitor visitor) {
        visitor.visit(this);
    }
}
