/*
 * Starts a signup by posting the shared registration fields plus a one-element phones array to
 * api/v1/user/signup. On success it stores the returned body as the account id through
 * AccountData.setId. RegTokenCmd and RegCheckCmd later read that id from the same AccountData. On
 * failure the status becomes ERROR, and getErrorList exposes field errors for status 400 or a
 * single mapped error for the codes that getErrorMessage knows.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.RawResponse;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RegCodeCmd")
public class RegCodeCmd extends RegServerRequest implements CommandExecution {
    private static final Log LOG = Log.forClass(RegCodeCmd.class);

    private ArrayList<ErrorValues> mErrorList;

    /**
     * Fixed values that getPhonesJson writes into every phone entry.
     */
    private static final boolean MOBILE = true;
    private static final String COUNTRY = "ru";
    private static final String VISIBILITY = "hidden";

    private static final String ATTR_PHONES_MOBILE = "mobile";
    private static final String ATTR_PHONES_COUNTRY = "country";
    private static final String ATTR_PHONES_VISIBILITY = "visibility";
    static final String ATTR_PHONES = "phones";
    private static final String ATTR_PHONES_PHONE = "phone";

    public RegCodeCmd(Context context, AccountData data, Bundle bundle) {
        super(context, data, bundle);
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        // Starts from the common fields, then appends phones as a JSON array string, e.g.
        // [{"phone":"<phone>","visibility":"hidden","country":"ru","mobile":true}].
        List<NameValuePair> list = getRegList();
        JSONArray jsonArray = new JSONArray();
        JSONObject phones = getPhonesJson(getAccountData().getPhone());
        jsonArray.put(phones);       
        list.add(new BasicNameValuePair(ATTR_PHONES, jsonArray.toString()));
        return list;
    }

    /**
     * Uses no instance state, only its argument and the constants. On a JSONException it prints
     * the trace and returns the object with whatever keys were put before the failure.
     */
    public static JSONObject getPhonesJson(String phone) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ATTR_PHONES_PHONE, phone);
            obj.put(ATTR_PHONES_VISIBILITY, VISIBILITY);
            obj.put(ATTR_PHONES_COUNTRY, COUNTRY);
            obj.put(ATTR_PHONES_MOBILE, MOBILE);
        } catch (JSONException e) {          
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    protected void onRespOk(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String result = obj.getString("body");
            setStatus(Request.ResponseStatus.OK);
            // The body becomes the account id on the shared AccountData, so commands run later
            // with the same data send it. The status is already OK at this point.
            getAccountData().setId(result);
        } catch (JSONException e) {          
            e.printStackTrace();
        }
    }

    @Override
    protected void onRespError(RawResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getText());
            String body = obj.getString("body");
            int status = obj.getInt("status");

            // 400 means per-field errors parsed by checkValues, and other statuses go through
            // getErrorMessage. mErrorList is left untouched when that mapping comes back empty. If
            // the text, body or status fail to parse, nothing changes and the trace is printed.
            switch (status) {
                case 400:
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrorList = checkValues(body);
                    break;
                default:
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

    private void showError(String text) {
        LOG.debug(text);
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        // Same endpoint as RegQstCmd. The two commands differ only in the extra body fields.
        return hostProvider.createUriBuilder().appendPath("api").appendPath("v1")
                .appendPath("user").appendPath("signup").build();
    }

    @Override
    public void onExecuteCommand(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
