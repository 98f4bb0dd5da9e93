/*
 * Asks the user-exists endpoint whether a specific email is taken. It adds that email to the name,
 * birthday and token fields inherited from GetAltEmailByNameCmd. The parent's processResponse
 * still decides which handler runs. This class's onRespOk replaces the parent's and, on status
 * 200, reads both the alternatives list and the exists flag.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.RawResponse;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CheckEmailCmd")
public class CheckEmailCmd extends GetAltEmailByNameCmd {


    private final static Log LOG = Log.forClass(CheckEmailCmd.class);


    public CheckEmailCmd(AccountData accountData, Context context) {
        // With no session token, the parent leaves out auth_token and posts to the plain exists
        // path.
        this(accountData, context, null);
    }
    
    public CheckEmailCmd(AccountData accountData, Context context, String s) {
        super(accountData, context, s);
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> parameters = super.prepareBodyParams();
        // Added after the parent's fields, so the email travels with the same name and birthday
        // payload.
        parameters.add(new BasicNameValuePair("email", mAccountData.getEmail()));
        return parameters;
    }

    @Override
    protected void onRespOk(RawResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getText());
            String body = jsonResponse.getString("body");
            String email = jsonResponse.getString("email");
            // An empty email in the reply keeps the email that was copied from AccountData in the
            // constructor.
            if (!TextUtils.isEmpty(email)){
                mEmail = email;
            }
            switch (jsonResponse.getInt("status")) {
                case 200:
                    setStatus(Request.ResponseStatus.OK);
                    JSONObject jsonObject = new JSONObject(body);
                    List<String> altList = new ArrayList<String>();
                    JSONArray alternatives = jsonObject.getJSONArray("alternatives");
                    for (int i = 0; i < alternatives.length(); i++) {
                        altList.add(alternatives.getString(i));
                    }
                    // isEmailExist keeps its false default unless a 200 body carries "exists". A
                    // missing key throws here, after the status is already OK and before
                    // mAlternativesList is set.
                    isEmailExist = jsonObject.getBoolean("exists");
                    mAlternativesList = altList;
                    break;
                case 400:
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrList = checkValues(body);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
