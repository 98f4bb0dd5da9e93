/*
 * Sends an authenticated request to a path given by the caller on the HostProvider's host, keeping
 * the path exactly as encoded. A null path makes createUrl set ERROR and return null. sendAgent is
 * a plain holder that outside code sets and reads; nothing here fills it.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OAuthSendAgentRequest")
public class OAuthSendAgentRequest extends AbstractAuthRequest {
    private static final Log log = Log.forClass(OAuthSendAgentRequest.class);

    private final String path;
    private String sendAgent;

    public OAuthSendAgentRequest(Context context, HostProvider hostProvider, String path) {
        super(context, hostProvider);
        this.path = path;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        Uri url = null;
        if (path != null) {
            // encodedPath keeps the caller's escapes unchanged, so "/a%20b" stays as it is and is
            // not turned into "/a%2520b".
            String path = hostProvider.createUriBuilder()
                    .encodedPath(this.path)
                    .build()
                    .toString();
            url = Uri.parse(path);
        } else {
            setStatus(ResponseStatus.ERROR);
        }
        return url;
    }

    @Override
    protected String getLogTag() {
        return "OAuthSendAgentRequest";
    }

    public String getPath() {
        return path;
    }

    public String getSendAgent() {
        return sendAgent;
    }

    public void setSendAgent(String sendAgent) {
        this.sendAgent = sendAgent;
    }
}
