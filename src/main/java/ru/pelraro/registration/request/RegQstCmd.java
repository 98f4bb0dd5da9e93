/*
 * Starts a signup without a phone entry. It posts the shared registration fields plus a security
 * question and answer to api/v1/user/signup and stores the returned body as the account id. Unlike
 * the sibling commands, a malformed success reply sets the status to ERROR. Any non-400 error
 * reply also replaces the error list, even when the replacement is empty.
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

@Log.LogConfig(level = Log.Level.V, tag = "RegQstCmd")
public class RegQstCmd extends RegServerRequest implements SecretCommandExecution {
    private static final Log LOG = Log.forClass(RegQstCmd.class);

    private List<ErrorValues> mErrorList;

    public RegQstCmd(Context context, AccountData data, Bundle bundle) {
        super(context, data, bundle);
    }

    @Override
    protected void onRespOk(RawResponse response) {
        try {
            JSONObject jResp = new JSONObject(response.getText());
            String result = jResp.getString("body");
            setStatus(Request.ResponseStatus.OK);
            // The id goes onto the shared AccountData, where RegTokenCmd and RegCheckCmd read it.
            getAccountData().setId(result);
        } catch (JSONException e) {
            // ERROR here covers both unparsable text and a missing body field.
            setStatus(Request.ResponseStatus.ERROR);         
        }
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String body = obj.getString("body");
            int status = obj.getInt("status");
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = checkValues(body);
            } else {
                // For codes that getErrorMessage does not map, the stored list is empty rather
                // than null.
                ArrayList<ErrorValues> errListTmp = getErrorMessage(status, body);
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = errListTmp;
            }
        } catch (JSONException e) {          
            e.printStackTrace();
        }
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder().appendPath("api").appendPath("v1")
                .appendPath("user").appendPath("signup").build();
    }

    @Override
    public void onExecuteCommand(SecretVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = getRegList();
        list.add(new BasicNameValuePair("question", getAccountData().getQuestion()));
        list.add(new BasicNameValuePair("answer", getAccountData().getAnswer()));
        return list;
    }

    public List<ErrorValues> getErrorList() {
        return mErrorList;
    }
}
