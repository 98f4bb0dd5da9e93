package ru.pelraro.auth.request;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.HostProvider;
import ru.pelraro.UrlSigner;
import ru.pelraro.util.log.Log;

/**
 * Abstract wrapper class which prepares, starts HTTP request and returns response.
 */
@Log.LogConfig(level = Log.Level.V, tag = "AsyncTaskCmd")
public abstract class AbstractHttpRequest extends Request {

    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";
    private static final Log LOG = Log.forClass(AbstractHttpRequest.class);
    private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000;
    private static final int PARAM_READ_TIMEOUT = 30 * 1000;
    /**
     * URL Builder/Parser utility.
     */
    private HostProvider mHostProvider;
    private HttpURLConnection mConnection;

    protected AbstractHttpRequest(HostProvider hostProvider) {
        this.mHostProvider = hostProvider;
    }

    // allows deriving classes correctly modify host provider (if need)
    protected HostProvider initHostProvider() {
        return this.mHostProvider;
    }

    /**
     * @return connection object if exists or null
     */
    public HttpURLConnection getConnection() {
        return mConnection;
    }

    @Override
    public void executeRequest() {
        // validate current state
        if (getStatus() != ResponseStatus.NEW) {
            // A request object runs only once; any status other than NEW means it has already been
            // executed, so a second call fails fast instead of opening another connection.
            String errorMessage = "Request '" + this + "' cannot be executed twice. Current status is " + getStatus();
            throw new IllegalStateException(errorMessage);
        }

        InputStream responseStream = null;

        //execute request:
        try {
            // The host provider is refreshed before the url is assembled, so a subclass
            // override of initHostProvider also decides the url, signature and the User-Agent
            // header that prepareConnection sets.
            this.mHostProvider = initHostProvider();
            // assemble url for request
            String url = createUrlWithPlatformSpecificParams();
            URL connectionUrl = new URL(url);

            // the query may carry tokens and signatures, so only host and path are logged
            LOG.info("executeRequest() - " + connectionUrl.getHost() + connectionUrl.getPath());
            this.mConnection = (HttpURLConnection) connectionUrl.openConnection();
            prepareConnection(this.mConnection);

            // execute request

            this.mConnection.connect();

            // parse result stream
            final int statusCode = this.mConnection.getResponseCode();
            LOG.info("statusCode = " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {

                responseStream = this.mConnection.getInputStream();
            } else if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ) {
                responseStream = this.mConnection.getErrorStream();
                setStatus(ResponseStatus.ERROR);
            } else {         // error situation
                setStatus(ResponseStatus.ERROR);
                return;
            }

            // create and process response
            byte[] data = responseStream != null ? readByParts(responseStream) : new byte[0];

            final RawResponse rawResponse = new RawResponse(statusCode, data);
            processResponse(rawResponse);

        } catch (MalformedURLException e) {
            LOG.errorWithThrowable("MalformedURLException", e);
            setStatus(ResponseStatus.ERROR);
        } catch (IOException e) {
            setStatus(ResponseStatus.IO_ERROR);
            LOG.errorWithThrowable("IOException", e);
        } finally {
            // Cleanup runs on every path, including the early return for unexpected status codes;
            // the stream is closed before the connection is released.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    LOG.errorWithThrowable("Error while closing response stream", e);
                }
            }
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    private void readAllDataFromStream(InputStream inputStream){
        try
        {
            byte[] buffer = new byte[4096];

            //noinspection StatementWithEmptyBody
            while (inputStream.read(buffer) > 0) {
            }
        } catch (IOException ingored){
            ingored.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.errorWithThrowable("Error while closing response stream", e);
                }
            }
        }
    }

    /**
     * Defines whether request awaits response as text or not.
     *
     * @return true in case request must expect response as text.
     */
    protected boolean isTextResponse() {
        return true;
    }

    /**
     * Creates target URL for this request.
     *
     * @param hostProvider information about API hosts.
     * @return URI which can be start point for creating http url.
     */
    protected abstract Uri createUrl(HostProvider hostProvider);

    /**
     * Creates target URL for this request.
     *
     * @return String which get from {@link #createUrl(ru.pelraro.HostProvider)} and transform to url with {@link #getPlatformSpecificParams(android.net.Uri.Builder)}.
     */
    protected String createUrlWithPlatformSpecificParams() {
        // Order matters: the request-specific URL is built first, then the shared parameters and
        // the signature are appended on top of it.
        final Uri uri = createUrl(mHostProvider);
        Uri.Builder uriBuilder = uri.buildUpon();
        getPlatformSpecificParams(uriBuilder);
        return uriBuilder.build().toString();
    }

    /**
     * Collects platform specific params for request.
     *
     * @param uriBuilder URI builder to add parameters.
     */
    protected void getPlatformSpecificParams(Uri.Builder uriBuilder) {
        mHostProvider.appendParameters(uriBuilder);
        // The signer is built from the URL after the common parameters are added, so those
        // parameters are covered by the signature; anything appended after appendSignature would
        // not be.
        UrlSigner signer = new UrlSigner(uriBuilder.build());
        mHostProvider.appendSignature(uriBuilder, signer);
        // Only the path is logged, which keeps the query and signature out of the verbose log.
        LOG.verbose(uriBuilder.build().getPath());
    }

    /**
     * Extract cookie from the HttpURLConnection given.
     *
     * @param connection HttpUrlConnection to extract cookie from
     * @param cookie     cookie name to extract
     * @return String value of cookie value, or null if it is not found
     */
    protected String extractCookie(HttpURLConnection connection, String cookie) {
        List<String> setCookies = null;
        Map<String, List<String>> fields = connection.getHeaderFields();
        // Header names can arrive in either casing, so both spellings are checked; any other
        // casing gives null here.
        if (fields.containsKey("Set-cookie")) {
            setCookies = connection.getHeaderFields().get("Set-cookie");
        } else if (fields.containsKey("set-cookie")) {
            setCookies = connection.getHeaderFields().get("set-cookie");
        } else {
            LOG.warn("neighter Set-cookie or set-cookie headers exist in connection");
        }

        if (setCookies != null) {
            for (String header : setCookies) {
                // The cookie name goes into the pattern unescaped, so regex metacharacters in it
                // change the match. The value is taken up to the first semicolon, so a header with
                // no semicolon never matches: "sid=abc; Path=/" gives "abc", but "sid=abc" gives
                // nothing.
                String regexp = cookie + "\\s*=\\s*(.*?);.*?";
                Pattern pattern = Pattern.compile(regexp);
                Matcher matches = pattern.matcher(header);

                LOG.verbose(String.format("extract cookie %s from header", cookie));
                if (matches.matches()) {
                    String value = matches.group(1);

                    LOG.debug(String.format("extract cookie %s found", cookie));
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Prepare connection object before connecting. Sets do_input to true, a 20 seconds connect timeout
     * and a 30 seconds read timeout.
     *
     * @param connection connection object to prepare
     * @throws java.io.IOException
     */
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        connection.setDoInput(true);

        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);

        connection.setReadTimeout(PARAM_READ_TIMEOUT);

        // The User-Agent header is added only when a host provider exists; otherwise the platform
        // default is sent.
        if (getmHostProvider() != null)
            connection.addRequestProperty(PARAM_HEADER_USER_AGENT, getmHostProvider().getUserAgent());
    }

    /**
     * Read data from the input stream in parts.
     *
     * @param stream stream to read until its end
     * @return all bytes read from the stream
     */
    private byte[] readByParts(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte[] buf = new byte[4048];

        // The loop starts with size 0, so the first pass writes nothing and only triggers the
        // first read; a read that returns 0 bytes is skipped and reading continues until -1.
        for (int size = 0; size != -1; size = stream.read(buf, 0, 4048)) {
            if (size > 0) {
                out.write(buf, 0, size);
            }
        }

        // An empty body gives an empty array, not null.
        return baos.toByteArray();
    }

    /**
     * Process rawResponse.
     * Method specified for each API request. This method must process response in thread it
     * was called.
     */
    protected abstract void processResponse(RawResponse rawResponse);

    public HostProvider getmHostProvider() {
        return mHostProvider;
    }
}
