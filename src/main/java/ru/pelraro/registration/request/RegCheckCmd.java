/*
 * Submits the confirmation code the user entered, together with the account id and email, to the
 * signup confirm endpoint. It then keeps either the returned body or a list of errors.
 * RegServerRequest.processResponse calls onRespOk when the reply's status field is 200 and
 * onRespError otherwise, and callers then read getCookieUrl or getErrorList. The account id sent
 * here is the one RegCodeCmd or RegQstCmd stores on AccountData after a successful signup call.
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
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RegCheckCmd")
public class RegCheckCmd extends RegServerRequest implements SignupExecution {
    private static final Log LOG = Log.forClass(RegCheckCmd.class);
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_ID = "id";
    private String mCode;
    private ArrayList<ErrorValues> mErrList = null;
    private String mCookieUrl;

    public RegCheckCmd(Context context, AccountData data, String code, Bundle bundle) {
        super(context, data, bundle);
        mCode = code;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            JSONObject obj = new JSONObject();
            // The reg_token value is a JSON string such as {"id":"<account id>","value":"<code>"}.
            // If a put throws, nothing has been added yet, so the method returns an empty list.
            obj.put("id", getAccountData().getId());
            obj.put(ATTR_VALUE, mCode);
            list.add(new BasicNameValuePair(ATTR_REG_TOKEN, obj.toString()));
            list.add(new BasicNameValuePair(ATTR_EMAIL, getAccountData().getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrList;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        // Builds <host>/api/v1/user/signup/confirm?htmlencoded=false&client=mobile on the host
        // that the provider supplies.
        return hostProvider.createUriBuilder().appendPath("api").appendPath("v1")
                .appendPath("user").appendPath("signup")
                .appendPath("confirm").appendQueryParameter("htmlencoded", String.valueOf(false))
                .appendQueryParameter("client", "mobile").build();
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String body = obj.getString("body");
            int status = obj.getInt("status");

            // Status 400 carries per-field errors in body, which checkValues parses. Any other
            // status goes through getErrorMessage. For codes it does not map, mErrList keeps its
            // previous value, which is null on a fresh command. The status is set to ERROR before
            // checkValues runs, so it stays ERROR even if body is not a JSON object.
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
            // OK is set only after body was read, so a reply without body leaves the status
            // unchanged.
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
    public void onExecuteCommand(SignupVisitor visitor) {
        // Double dispatch that selects the SignupVisitor.visit overload for this type.
        visitor.visit(this);
    }
}
