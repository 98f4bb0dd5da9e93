/*
 * Asks the server to send a code to the account's phone by posting a reg_token descriptor and the
 * email to api/v1/tokens/send. It needs the account id set by an earlier RegCodeCmd or RegQstCmd.
 * On success it only sets an OK status and stores nothing. RegCheckCmd later posts a code with the
 * same id and email. Error replies fill getErrorList as in the other registration commands.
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

@Log.LogConfig(level = Log.Level.V, tag = "RegTokenCmd")
public class RegTokenCmd extends RegServerRequest implements CommandExecution {
    private static final Log LOG = Log.forClass(RegTokenCmd.class);
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_REG_TOKEN_ID = "id";
    private static final String ATTR_REG_TOKEN_TARGET = "target";
    private static final String ATTR_REG_TOKEN_FORMAT = "format";
    private static final String ATTR_REG_TOKEN_TRANSPORT = "transport";
    private static final String ATTR_REG_TOKEN_ADDRESS = "address";
    /**
     * Fixed descriptor values. The target defaults to TOKEN_TARGET unless the four-argument
     * constructor supplies another.
     */
    private static final String TOKEN_FORMAT = "only_code";
    private static final String TOKEN_TARGET = "user/signup";
    private static final String TOKEN_TRANSPORT = "phone";
    private ArrayList<ErrorValues> mErrorList;
    private final String mTokenTarget;

    public RegTokenCmd(Context context, AccountData data, Bundle bundle) {
        this(context, data, TOKEN_TARGET, bundle);
    }

    /**
     * The target is written into the reg_token JSON unchanged, so callers can request a target
     * other than "user/signup".
     */
    public RegTokenCmd(Context context, AccountData data, String target, Bundle bundle) {
        super(context, data, bundle);
        mTokenTarget = target;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            String id = getAccountData().getId();
            // Without an account id, the method returns null instead of a list, before any JSON is
            // built.
            if (id == null) {
                return null;
            }

            // Example reg_token value:
            // {"id":"<id>","target":"user/signup","format":"only_code","transport":"phone","address":"<phone>"}.
            // The email is sent as a separate field.
            JSONObject obj = new JSONObject();
            obj.put(ATTR_REG_TOKEN_ID, getAccountData().getId());
            obj.put(ATTR_REG_TOKEN_TARGET, mTokenTarget);
            obj.put(ATTR_REG_TOKEN_FORMAT, TOKEN_FORMAT);
            obj.put(ATTR_REG_TOKEN_TRANSPORT, TOKEN_TRANSPORT);
            obj.put(ATTR_REG_TOKEN_ADDRESS, getAccountData().getPhone());

            list.add(new BasicNameValuePair(ATTR_REG_TOKEN, obj.toString()));
            list.add(new BasicNameValuePair(ATTR_EMAIL, getAccountData().getEmail()));
        } catch (JSONException e) {          
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String body = obj.getString("body");
            int status = obj.getInt("status");
            // 400 means per-field errors from checkValues. Other codes go through getErrorMessage,
            // and mErrorList stays as it was when that returns an empty list. Once the status
            // field has been read, every branch sets ERROR.
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = checkValues(body);
            } else {
                ArrayList<ErrorValues> errListTmp = getErrorMessage(status, body);
                if (errListTmp.size() > 0) {
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrorList = errListTmp;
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
        LOG.debug("onPostExecuteRequest: " + response.getText());
        try {
            JSONObject jResp = new JSONObject(response.getText());
            // processResponse routes here only when the status field parsed as 200. OK is set only
            // if getInt also reads 200, and a parse failure leaves the status unchanged.
            if (jResp.getInt("status") == 200) {
                setStatus(Request.ResponseStatus.OK);
            }
        } catch (JSONException e) {          
            e.printStackTrace();
        }
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        // Unlike the signup commands, this endpoint sits under api/v1/tokens/send.
        return hostProvider.createUriBuilder().appendPath("api").appendPath("v1")
                .appendPath("tokens").appendPath("send").build();
    }

    @Override
    public void onExecuteCommand(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }
}
