/*
 * Outlook-named subclass of OAuthSendAgentRequest that adds only its own log tag. It builds its
 * URL from the caller's path, and sets ERROR on a null path, just as the parent does.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OutlookOauthSendAgentRequest")
public class OutlookOauthSendAgentRequest extends OAuthSendAgentRequest {
    private static final Log log = Log.forClass(OutlookOauthSendAgentRequest.class);
    public OutlookOauthSendAgentRequest(Context context, HostProvider hostProvider, String path) {
        super(context, hostProvider, path);
    }

    @Override
    protected String getLogTag() {
        return "OutlookOauthSendAgentRequest";
    }
}
