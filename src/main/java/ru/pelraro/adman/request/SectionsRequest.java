/*
 * Performs a GET on a URL built once at construction, when UrlCreator appends device, app and
 * advertising query parameters to the caller's builder.
 */
package ru.pelraro.adman.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SectionsRequest")
public class SectionsRequest extends BaseRequest {
    private static final Log log = Log.forClass(SectionsRequest.class);

    private final String url;

    public SectionsRequest(Uri.Builder builder, Context context) {
        url = UrlCreator.buildUrl(builder, context);
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
