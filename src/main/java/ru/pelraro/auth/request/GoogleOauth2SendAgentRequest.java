/*
 * Google-named subclass of OAuthSendAgentRequest that adds only its own log tag. It builds its URL
 * from the caller's path, and sets ERROR on a null path, exactly as the parent does.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleOauth2SendAgentRequest")
public class GoogleOauth2SendAgentRequest extends OAuthSendAgentRequest {
    private static final Log log = Log.forClass(GoogleOauth2SendAgentRequest.class);
    public GoogleOauth2SendAgentRequest(Context context, HostProvider hostProvider, String path) {
        super(context, hostProvider, path);
    }

    @Override
    protected String getLogTag() {
        return "GoogleOauth2SendAgentRequest";
    }
}
