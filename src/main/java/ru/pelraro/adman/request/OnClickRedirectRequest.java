/*
 * Resolves a click URL by following HTTP redirects by hand until it reaches an app-store link.
 * execute overrides the base request. Each hop disables automatic redirects, reads the Location
 * header through getLocation, and resolves it against the current URL. The loop stops once the
 * status is not a redirect or the target matches isMarketUrl. A store link comes back as the body
 * with status 200, and any other outcome gives status -2.
 */
package ru.pelraro.adman.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OnClickRedirectRequest")
public class OnClickRedirectRequest extends BaseRequest {
    private static final Log log = Log.forClass(OnClickRedirectRequest.class);

    private final String url;

    public OnClickRedirectRequest(String url) {
        this.url = url;
    }

    @Override
    public Response execute() throws IOException {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        Response response;
        try {
            String urlString = getUrl();
            log.debug("BaseRequest url=" + urlString);
            // Seeds a 302 so the loop makes at least one request, unless the starting URL is
            // already a store link, which is returned without any network call.
            int responseCode = HttpURLConnection.HTTP_MOVED_TEMP;
            while (isRedirectCode(responseCode) && !isMarketUrl(urlString)) {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                configureConnection(connection);
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                responseCode = connection.getResponseCode();
                String location = getLocation(connection);
                // Store links are kept verbatim; other locations are resolved against the current
                // URL, so a relative path like /next keeps the current scheme and host. A missing
                // header leaves urlString null, which ends in status -2, either here or through a
                // MalformedURLException on the next hop.
                urlString = (location == null || isMarketUrl(location))
                        ? location : new URL(url, location).toString();
            }
            // A non-redirect reply sets urlString to its Location header, normally absent, so
            // reaching a plain 200 page ends as -2.
            if (isMarketUrl(urlString)) {
                response = new Response(HttpURLConnection.HTTP_OK, urlString, null);
            } else {
                response = new Response(-2, new byte[]{}, null);
            }
        } catch (MalformedURLException ex) {
            log.errorWithThrowable("executeRequest error", ex);
            response = new Response(-2, new String(), ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
            if (connection != null) connection.disconnect();
        }
        return response;
    }

    /**
     * Header names are matched case-insensitively because their case depends on the server; the
     * null key that getHeaderFields uses for the status line never matches.
     */
    private String getLocation(HttpURLConnection connection) {
        Set<String> keys = connection.getHeaderFields().keySet();
        String location = null;
        for (String key : keys) {
            if ("location".equalsIgnoreCase(key)) {
                location = connection.getHeaderField(key);
                break;
            }
        }
        return location;
    }

    public static boolean isMarketUrl(final String urlString) {
        return (urlString != null && (urlString.startsWith("market://")
                || urlString.startsWith("http://play.google.com/store/apps/details?")
                || urlString.startsWith("https://play.google.com/store/apps/details?")));
    }

    /**
     * Covers 301, 302, 303, 305 and 307; any other code, 308 included, ends the loop.
     */
    public static boolean isRedirectCode(final int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == HttpURLConnection.HTTP_USE_PROXY
                || responseCode == 307;
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
