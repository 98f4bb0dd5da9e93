/*
 * Fetches a user's first and last name for a pending sign-up from api/v1/user/external, passing
 * the sign-up token as a query parameter. The base request builds the URL through createUrl and
 * passes the raw reply to processResponse. processResponse reads body.name.first and
 * body.name.last from the JSON and sets the status. Callers read the names through the getters
 * once the request has finished.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GetNameRequest")
public class GetNameRequest extends AbstractHttpRequest {
    private static final Log log = Log.forClass(GetNameRequest.class);

    private String signupToken;
    /**
     * Both names start empty, so the getters return "" rather than null before a reply is parsed.
     * If "first" is read but "last" is missing, the exception leaves firstName set and lastName
     * empty.
     */
    private String firstName = "";
    private String lastName = "";

    public GetNameRequest(HostProvider hostProvider, String signupToken) {
        super(hostProvider);
        this.signupToken = signupToken;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder().appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("external")
                .appendQueryParameter("signup_token",signupToken)
                .build();
    }

    @Override
    protected void processResponse(RawResponse response) {
        try {
            // A malformed body or a missing "body" or "name" key throws JSONException, which turns
            // the status into ERROR.
            JSONObject jRespond = new JSONObject(response.getText()).getJSONObject("body");
            if(jRespond != null) {
                JSONObject jName = jRespond.getJSONObject("name");
                if(jName != null) {
                firstName = jName.getString("first");
                lastName = jName.getString("last");
                }
            }
            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return "GetCaptchaRequest";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
