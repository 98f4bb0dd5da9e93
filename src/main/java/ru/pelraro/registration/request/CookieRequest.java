/*
 * Requests a URL given as a full string. When the is_url_ugly resource flag is true, createUrl
 * keeps the path and query of that URL but takes the scheme and authority from HostProvider. In
 * both cases it appends a DeviceID query parameter computed by GoogleAuthStrategy. The request
 * also takes part in the signup, secret and registration visitor dispatch.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.ContextRequest;
import ru.pelraro.deviceinfo.GoogleAuthStrategy;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CookieRequest")
public class CookieRequest extends ContextRequest implements RegistrationCommandExecution,
        SecretCommandExecution, SignupExecution {

    @SuppressWarnings("UnusedDeclaration")
    private static final Log LOG = Log.forClass(CookieRequest.class);

    private final boolean mIsUrlUgly;
    private final String url;
    private final Context mContext;

    protected CookieRequest(Context context, HostProvider mailHostProvider, String url) {
        super(context, mailHostProvider);
        mIsUrlUgly = context.getResources().getBoolean(AppResources.bool.is_url_ugly);
        mContext = context;
        this.url = url;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected Uri createUrl(HostProvider mailHostProvider) {
        Uri uri = Uri.parse(url);
        if(mIsUrlUgly){
            Uri apiUrl = mailHostProvider.createUriBuilder().build();
            // Only the scheme and authority are replaced; the path, query and fragment of the
            // given url stay as they were.
            uri = uri.buildUpon().scheme(apiUrl.getScheme()).authority(apiUrl.getAuthority()).build();
        }
        // Appended after any host swap, so DeviceID is added even when the flag is off. If the url
        // already has a DeviceID, appendQueryParameter adds a second one rather than replacing it.
        uri = uri.buildUpon().appendQueryParameter("DeviceID", new GoogleAuthStrategy().computeDeviceId(mContext)).build();
        return uri;
    }

    @Override
    public void onExecuteCommand(SignupVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void onExecuteCommand(SecretVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void onExecuteCommand(RegistrationVisitor visitor) {
        visitor.visit(this);
    }
}
