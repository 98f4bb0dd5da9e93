/*
 * Base for requests that need an Android context and that take the "Mpop" cookie from the
 * connection once the answer arrives. processResponse stores the cookie, and if no status has been
 * chosen yet, the cookie alone decides between OK and ERROR.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * A request that keeps its context and reads the session cookie (Mpop) that the server sets in
 * its answer.
 */
@Log.LogConfig(level = Log.Level.V, tag = "ContextRequest")
public abstract class ContextRequest extends AbstractHttpRequest {
    private static final Log LOG = Log.forClass(ContextRequest.class);
    private final Context mContext;
    private String mMpopCookie;

    protected ContextRequest(Context context, HostProvider hostProvider) {
        super(hostProvider);
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public String getMpopCookie() {
        return mMpopCookie;
    }

    @Override
    protected void processResponse(RawResponse rawResponse) {
        mMpopCookie = extractCookie(getConnection(), "Mpop");
        // Only a status still NEW is replaced, so a status set before this point is kept.
        if (getStatus() == ResponseStatus.NEW) {
            setStatus(mMpopCookie != null ? ResponseStatus.OK : ResponseStatus.ERROR);
        }
    }
}
