/*
 * Base for the registration commands: it holds the AccountData and Context they share, builds the
 * common form fields, and turns server replies into statuses and error lists. PostRequest calls
 * processResponse. An HTTP code other than 200 yields IO_ERROR; otherwise the JSON status field
 * selects onRespOk or onRespError. Both hooks are empty here and overridden by subclasses.
 * Subclasses use getRegList, checkValues and getErrorMessage from their body builders and hooks.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.resources.AppResources;
import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.auth.request.RawResponse;
import ru.pelraro.auth.request.Request;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

public abstract class RegServerRequest extends PostRequest {

    private final AccountData mAccountData;
    public static final String PREF_KEY = "registration";
    private static final Log LOG = Log.forClass(RegServerRequest.class);
    private final Context mContext;
    public static final String ATTR_LOGIN = "login";
    public static final String ATTR_PASSWORD = "password";
    /**
     * Error keys are field paths, so the first phone is reported as phones[0].phone; checkValues
     * matches this exact string.
     */
    public static final String ATTR_PHONE = "phones[0].phone";
    public static final String ATTR_AUTH_TOKEN = "auth_token";
    public static final String ATTR_REQUIRED = "required";
    public static final String ATTR_INVALID = "invalid";
    public static final String ATTR_ERROR = "error";

    public RegServerRequest(Context context, AccountData data, Bundle bundle) {
        // The parent receives an AttachPreviewCache built from the "registration" preference key,
        // the default and fallback server string resources, and the bundle.
        super(new AttachPreviewCache(context, PREF_KEY,
                AppResources.string.reg_server_default,
                AppResources.string.reg_server_fallback, bundle));
        mAccountData = data;
        mContext = context;
    }

    /**
     * Maps a status read from the reply's JSON to at most one error. Only 500 passes the response
     * text along; the others pass "". For example, 429 gives [LIMIT_EXCEED_MIN], while an unlisted
     * code such as 401 gives an empty list.
     */
    ArrayList<ErrorValues> getErrorMessage(int errId, String responseText) {
        ArrayList<ErrorValues> errList = new ArrayList<ErrorValues>();
        switch (errId) {
            case 429:
                errList.add(new ErrorValues(ErrorStatus.LIMIT_EXCEED_MIN, ""));
                break;
            case 449:
                errList.add(new ErrorValues(ErrorStatus.LIMIT_EXCEED, ""));
                break;
            case 403:
                errList.add(new ErrorValues(ErrorStatus.ACCESS_DENIED, ""));
                break;
            case 404:
                errList.add(new ErrorValues(ErrorStatus.METHOD_UNAVAILABLE, ""));
                break;
            case 500:
                errList.add(new ErrorValues(ErrorStatus.SERVERERROR, responseText));
                break;
            case 503:
                errList.add(new ErrorValues(ErrorStatus.SERVER_UNAVAILABLE, ""));
                break;
        }
        return errList;
    }

    /**
     * Reads each top-level entry whose value is a JSON object and turns its error string into at
     * most one ErrorValues keyed by the field name. Entries with other value types are skipped. A
     * nested object without an error field makes getString throw, and that JSONException
     * propagates to the caller.
     */
    ArrayList<ErrorValues> checkValues(String mResponseText) throws JSONException {
        ArrayList<ErrorValues> errList = new ArrayList<ErrorValues>();
        JSONObject obj = new JSONObject(mResponseText);
        for (Iterator<?> iter = obj.keys(); iter.hasNext();) {
            String key = (String) iter.next();
            if (obj.get(key) instanceof JSONObject) {
                JSONObject object = (JSONObject) obj.get(key);
                // The generic required and invalid checks come first. The field-specific codes
                // below use other strings, so they never add a second entry for the same key.
                if (object.getString(ATTR_ERROR).equals(ATTR_REQUIRED)) {
                    errList.add(new ErrorValues(ErrorStatus.REQUIRED, key));
                } else if (object.getString(ATTR_ERROR).equals(ATTR_INVALID)) {
                    errList.add(new ErrorValues(ErrorStatus.INVALID, key));
                }

                if (key.equals(ATTR_PHONE) || key.equals(ATTR_AUTH_TOKEN)) {
                    if (object.getString(ATTR_ERROR).equals("reached_accounts")) {
                        errList.add(new ErrorValues(ErrorStatus.REACHED_ACCOUNTS, key));
                    }
                }

                if (key.equals(ATTR_LOGIN)) {
                    if (object.getString(ATTR_ERROR).equals("exists")) {
                        errList.add(new ErrorValues(ErrorStatus.EXISTS, key));
                    }
                }

                if (key.equals(ATTR_PASSWORD)) {
                    if (object.getString(ATTR_ERROR).equals("invalid_only_digits")) {
                        errList.add(new ErrorValues(ErrorStatus.DIGISTS, key));
                    } else if (object.getString(ATTR_ERROR).equals("invalid_as_username")) {
                        errList.add(new ErrorValues(ErrorStatus.ASUSERNAME, key));
                    } else if (object.getString(ATTR_ERROR).equals("invalid_as_secret")) {
                        errList.add(new ErrorValues(ErrorStatus.ASSECRET, key));
                    } else if (object.getString(ATTR_ERROR).equals("invalid_weak")) {
                        errList.add(new ErrorValues(ErrorStatus.WEAK, key));
                    } else if (object.getString(ATTR_ERROR).equals("invalid_like_username")) {
                        errList.add(new ErrorValues(ErrorStatus.PASSWORD_LIKE_USERNAME, key));
                    }
                }
            }
        }
        // Sorts by getPriority ascending; Collections.sort is stable, so ties keep key iteration
        // order. Example: errors for password (4), phones[0].phone (0) and login (3) come out as
        // phone, login, password, since unlisted keys rank 0 and go first.
        Collections.sort(errList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return (getPriority(((ErrorValues) lhs).getKey()) - getPriority(((ErrorValues) rhs)
                        .getKey()));
            }
        });
        return errList;
    }

    /**
     * Ranks name, login and password fields for error ordering. Any other key gets 0.
     */
    public int getPriority(String key) {
        int result = 0;
        if (key.equals("name.first")) {
            result = 1;
        } else if (key.equals("name.last")) {
            result = 2;
        } else if (key.equals("login")) {
            result = 3;
        } else if (key.equals("password")) {
            result = 4;
        }
        return result;
    }

    /**
     * Common body fields for the signup commands. Sex, birthday and password are added only when
     * non-null. If a JSONException occurs, the method returns null rather than a partial list.
     */
    protected List<NameValuePair> getRegList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        JSONObject name = new JSONObject();
        try {
            list.add(new BasicNameValuePair("login", mAccountData.getLogin()));
            list.add(new BasicNameValuePair("domain", mAccountData.getRegistrationDomain()));
            name.put("first", mAccountData.getUserName());
            name.put("last", mAccountData.getSurName());
            list.add(new BasicNameValuePair("name", name.toString()));
            list.add(new BasicNameValuePair("lang", DeviceInfo.getLocaleTag(mContext)));
            AccountData.Sex sex = mAccountData.getSex();
            if (sex != null) {
                list.add(new BasicNameValuePair("sex", sex.getStringValue()));
            }
            list.add(new BasicNameValuePair("device", new RegDeviceInfo(mContext).toJsonString()));
            JSONObject obj = new JSONObject();
            Calendar date = mAccountData.getDate();
            if (date != null) {
                obj.put("day", date.get(Calendar.DAY_OF_MONTH));
                // Pattern "M" gives the month as 1 to 12 without padding, unlike the zero-based
                // Calendar.MONTH. For example, 5 March 2000 yields day 5, month "3" (a string) and
                // year 2000.
                SimpleDateFormat month = new SimpleDateFormat("M");
                obj.put("month", month.format(date.getTime()));
                obj.put("year", date.get(Calendar.YEAR));
                list.add(new BasicNameValuePair("birthday", obj.toString()));
            }
            String password = mAccountData.getPassword();
            if (password != null) {
                list.add(new BasicNameValuePair(ATTR_PASSWORD, password));
            }
        } catch (JSONException e) {          
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    protected void onRespOk(RawResponse response) {
    }

    protected void onRespError(RawResponse response) {
    }

    @Override
    protected void processResponse(RawResponse rawResponse) {
        // The HTTP code must be 200 before the body is read. Any other code ends here with
        // IO_ERROR, and neither hook runs.
        if (rawResponse.getCode() != 200) {
            setStatus(Request.ResponseStatus.IO_ERROR);
            return;
        }
        LOG.debug("response is " + rawResponse.getText());
        try {
            JSONObject jResp = new JSONObject(rawResponse.getText());
            // The status field is read as a string and then parsed, so both 200 and "200" lead to
            // onRespOk, and every other value leads to onRespError. A JSONException here is only
            // printed and leaves the status unchanged.
            int code = Integer.parseInt(jResp.getString("status"));
            switch (code) {
                case 200:
                    onRespOk(rawResponse);
                    break;
                default:
                    onRespError(rawResponse);
                    break;
            }
        } catch (JSONException e) {          
            e.printStackTrace();
        }
    }

    public AccountData getAccountData() {
        return mAccountData;
    }

    public Context getContext() {
        return mContext;
    }
}
