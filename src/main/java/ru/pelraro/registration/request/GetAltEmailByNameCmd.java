/*
 * Asks the user-exists endpoint for email alternatives based on a first and last name, an optional
 * birthday and an optional session token, and records the reply. The constructor copies the email
 * from AccountData. processResponse first checks the HTTP code and then the JSON status: 200 goes
 * to onRespOk and anything else to onRespError. onRespOk fills mAlternativesList and may replace
 * mEmail, while onRespError fills mErrList on a 400. CheckEmailCmd extends the body and replaces
 * onRespOk, reusing the fields and checkValues.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.auth.request.RawResponse;
import ru.pelraro.auth.request.Request;
import ru.pelraro.AttachPreviewCache;
import ru.pelraro.HostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GetAltEmailByNameCmd")
public class GetAltEmailByNameCmd extends PostRequest {

    private final static Log LOG = Log.forClass(GetAltEmailByNameCmd.class);

    public final static String NAME = "name";
    public static final String EMAIL = "email";
    public final static String FIRST = "first";
    public final static String LAST = "last";
    public final static String BIRTHDAY = "birthday";
    public final static String DAY = "day";
    public final static String YEAR = "year";
    public final static String MONTH = "month";
    /**
     * The pattern "M" gives the month number without padding, 1 to 12; March becomes "3".
     */
    public final static String FORMAT_MONTH = "M";
    /**
     * Null until a successful reply, so callers of getAlternatives get null after an error.
     */
    protected List<String> mAlternativesList;
    /**
     * Filled only when the JSON status is 400; otherwise it stays null or keeps its last value.
     */
    protected List<ErrorValues> mErrList;
    protected AccountData mAccountData;
    /**
     * Starts as the AccountData email and is replaced when the server's reply carries an email.
     */
    protected String mEmail;
    /**
     * Only CheckEmailCmd sets this, on a 200 reply; this class itself never changes it.
     */
    protected boolean isEmailExist = false;
    /**
     * When non-null, this token adds auth_token to the body and the phone segment to the URL.
     */
    private final String mAuthToken;

    public GetAltEmailByNameCmd(AccountData accountData, Context context){
        this(accountData, context, null);
    }
    
    public GetAltEmailByNameCmd(AccountData accountData, Context context, String sessionToken) {
        super(new AttachPreviewCache(context, "registration", AppResources.string.registration_scheme, AppResources.string.registration_host));
        mAccountData = accountData;
        mAuthToken = sessionToken;
        mEmail = mAccountData.getEmail();

    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        try {
            JSONObject name = new JSONObject();
            name.put(FIRST, mAccountData.getUserName());
            name.put(LAST, mAccountData.getSurName());
            // Sent as name={"first":...,"last":...}.
            parameters.add(new BasicNameValuePair(NAME, name.toString()));
            // The birthday is optional and is left out entirely when no date is set.
            if (mAccountData.getDate() != null) {
                parameters.add(new BasicNameValuePair(BIRTHDAY,
                        createBirthdayJson().toString()));
            }
            if (mAuthToken != null) {
                parameters.add(new BasicNameValuePair("auth_token", mAuthToken));
            }
        } catch (JSONException e) {
            // A JSON failure drops the fields not yet added. If the name object fails, the list is
            // empty.
            e.printStackTrace();
        }

        return parameters;
    }

    protected JSONObject createBirthdayJson() throws JSONException {

        Calendar date = mAccountData.getDate();
        SimpleDateFormat monthFormat = new SimpleDateFormat(FORMAT_MONTH);
        JSONObject birthDay = new JSONObject();
        birthDay.put(DAY, date.get(Calendar.DAY_OF_MONTH));
        // Day and year are numbers while the month is the formatter's string, so 5 March 1990
        // gives {"day":5,"month":"3","year":1990}.
        birthDay.put(MONTH, monthFormat.format(date.getTime()));
        birthDay.put(YEAR, date.get(Calendar.YEAR));
        return birthDay;
    }

    public List<ErrorValues> getErrList() {
        return mErrList;
    }

    @Override
    protected void processResponse(RawResponse response) {
        // A non-200 HTTP code is treated as a transport failure and the JSON is not read. The
        // server's own status is carried inside the JSON.
        if (response.getCode() != 200) {
            setStatus(Request.ResponseStatus.IO_ERROR);
        } else {
            LOG.debug("response is "+response.getText());
            try {
                JSONObject jsonResponse = new JSONObject(response.getText());
                // The status is read as a string and parsed, so both "200" and 200 work. A
                // non-numeric value raises NumberFormatException, not JSONException.
                int status = Integer.parseInt(jsonResponse.getString("status"));
                switch (status) {
                    case 200:
                        onRespOk(response);
                        break;
                    default:
                        onRespError(response);
                }
            } catch (JSONException e) {
                // JSON that cannot be parsed sets no status here.
                e.printStackTrace();
            }
        }

    }

    protected void onRespError(RawResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getText());
            String body = jsonResponse.getString("body");
            int status = jsonResponse.getInt("status");
            // Only 400 sets a status. Any other JSON error status leaves the status and mErrList
            // unchanged.
            if (status == 400){
                setStatus(Request.ResponseStatus.ERROR);
                mErrList = checkValues(body);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void onRespOk(RawResponse response) {
        LOG.debug(response.getText());
        try {
            JSONObject jsonResponse = new JSONObject(response.getText());
            String body = jsonResponse.getString("body");
            String email = jsonResponse.getString("email");
            // getString throws when "email" is missing, so such a reply goes straight to the catch
            // with no status set.
            if (email != null){
                mEmail = email;
            }
            // OK is set before "body" is parsed, so a malformed alternatives list still leaves the
            // status OK with mAlternativesList unchanged.
            setStatus(Request.ResponseStatus.OK);
            JSONObject jsonObject = new JSONObject(body);
            List<String> altList = new ArrayList<String>();
            JSONArray alternatives = jsonObject.getJSONArray("alternatives");
            for (int i = 0; i < alternatives.length(); i++) {
                altList.add(alternatives.getString(i));
            }
            mAlternativesList = altList;
        } catch (JSONException e) {
            LOG.debugWithThrowable(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Walks the error object's keys. A body like
     * {"name":{"error":"required"},"email":{"error":"invalid"}} yields REQUIRED for "name" and
     * INVALID for "email" with INVALID_END's message appended. Values that are not objects, or
     * that carry another error code, are skipped. An object without "error" throws to the caller.
     */
    protected List<ErrorValues> checkValues(String s) throws JSONException {
        List<ErrorValues> response = new ArrayList<ErrorValues>();
        JSONObject beforeErrorObject = new JSONObject(s);
        for (Iterator<String> iterator = beforeErrorObject.keys(); iterator
                .hasNext();) {
            String key = iterator.next();
            if (beforeErrorObject.get(key) instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) beforeErrorObject.get(key);
                if (jsonObject.getString("error").equals("required")) {
                    response.add(new ErrorValues(ErrorStatus.REQUIRED, key));
                } else if (jsonObject.getString("error").equals("invalid")) {
                    response.add(new ErrorValues(ErrorStatus.INVALID, key
                            + ErrorStatus.INVALID_END.getErrorMsg()));
                }
            }
        }
        return response;
    }

    public List<String> getAlternatives() {
        return mAlternativesList;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDomain() {
        // Taken from AccountData, not from the server reply.
        return mAccountData.getRegistrationDomain();
    }

    public boolean isEmailExist() {
        return isEmailExist;
    }

    @Override
    protected String getLogTag() {
        return null;
    }
    
    @Override
    protected Uri createUrl(HostProvider mailHostProvider) {
        // Resolves to api/v1/user/exists, or to api/v1/user/exists/phone when a session token was
        // given.
        Uri.Builder uriBuilder = mailHostProvider.createUriBuilder();
        uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("exists");
        if (mAuthToken != null) {
            uriBuilder.appendPath("phone");
        }
                
        return uriBuilder.build();
    }
}
