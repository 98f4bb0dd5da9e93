/*
 * Fetches the captcha picture by posting an empty form to the signup confirmation endpoint.
 * processResponse sets the status to OK without looking at the HTTP code. It keeps the raw
 * response bytes as the picture and the mrcu cookie from the connection, both read back through
 * the getters.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.auth.request.RawResponse;
import ru.pelraro.auth.request.Request;
import ru.pelraro.AttachPreviewCache;
import ru.pelraro.HostProvider;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RegCapchaCmd")
public class RegCapchaCmd extends PostRequest {

    @SuppressWarnings("UnusedDeclaration")
    private static final Log LOG = Log.forClass(RegCapchaCmd.class);
    private byte[] mPicture;
    private String mCookie;

    public RegCapchaCmd(Context context) {
        super(new AttachPreviewCache(context, "registration", AppResources.string.registration_scheme, AppResources.string.registration_host));
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        // No form fields: the endpoint is called with an empty body.
        return new ArrayList<NameValuePair>();
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected Uri createUrl(HostProvider mailHostProvider) {
        Uri.Builder uriBuilder = mailHostProvider.createUriBuilder();
        return uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("signup").appendPath("confirm").build();
    }

    @Override
    protected void processResponse(RawResponse response){
        setStatus(Request.ResponseStatus.OK);
        mPicture = response.getData();
        // Reads the cookie named mrcu from this request's connection, the same name that
        // CheckCaptchaCmd puts in front of the account cookie it sends.
        mCookie = extractCookie(getConnection(), "mrcu");
    }

    /**
     * The picture of the code, and the cookie that names it for CheckCaptchaCmd.
     */
    public byte[] getPicture() {
        return mPicture;
    }

    public String getCookie() {
        return mCookie;
    }
}
