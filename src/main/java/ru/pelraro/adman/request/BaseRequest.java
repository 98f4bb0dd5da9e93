/*
 * Performs one HTTP request against the URL a subclass supplies through getUrl and wraps the
 * outcome in a Response. execute opens the connection and applies the shared timeouts and
 * User-Agent from configureConnection. It reads the body only on status 200, unzipping gzip
 * content through openStream. Other statuses give an empty body, and a malformed URL gives status
 * -2 with the exception kept, while other IOExceptions propagate to the caller. The finally block
 * releases the stream and connection whether the request succeeds or throws.
 */
package ru.pelraro.adman.request;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "BaseRequest")
public abstract class BaseRequest {
    private static final Log log = Log.forClass(BaseRequest.class);

    /**
     * Holds either raw bytes or a ready string, depending on the constructor used; getBody turns
     * the bytes into a string only when first asked.
     */
    @Log.LogConfig(level = Log.Level.V, tag = "Response")
    public static final class Response {
        private static final Log log = Log.forClass(Response.class);

        private int statusCode;
        private String body;
        private byte[] data;
        private Exception exception;

        public Response(int statusCode, byte[] data, Exception exception) {
            this.statusCode = statusCode;
            this.data = data;
            this.exception = exception;
        }

        public Response(int statusCode, String body, Exception exception) {
            this.statusCode = statusCode;
            this.body = body;
            this.exception = exception;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * On the first call it decodes data with the platform default charset and caches the
         * string, then swaps data for an empty array, so later calls return the cached body. With
         * neither field set it returns an empty string, never null.
         */
        public String getBody() {
            if (body == null) {
                if (data == null) {
                    body = new String();
                } else {
                    body = new String(data);
                    data = new byte[0];
                }
            }
            return body;
        }

    }

    public Response execute() throws IOException, SecurityException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Response response;
        try {
            String urlString = getUrl();
            log.debug("BaseRequest url=" + urlString);
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
            connection.connect();
            // Only 200 counts as success: a 204 or 404, for example, yields that code with an
            // empty body, and no error stream is read.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                inputStream = openStream(connection);
                byte[] data = readStreamSafely(inputStream);
                response = new Response(responseCode, data, null);
            } else {
                response = new Response(responseCode, new byte[0], null);
            }
        } catch (MalformedURLException ex) {
            log.errorWithThrowable("executeRequest error", ex);
            // -2 marks a URL that could not be parsed, so no connection was opened.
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
     * An EOFException partway through, as a truncated gzip stream can raise, discards everything
     * read so far and returns an empty array; other IOExceptions still propagate.
     */
    protected byte[] readStreamSafely(final InputStream is) throws IOException {
        byte[] res = new byte[0];
        try {
            res = readStream(is);
        } catch (EOFException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Copies until read returns -1, in chunks of up to 4048 bytes; a zero-length read simply loops
     * again.
     */
    protected byte[] readStream(final InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        int read = 0;
        final int chunk = 4048;
        byte[] data = new byte[chunk];

        while (read != -1) {
            read = is.read(data, 0, chunk);
            if (read > 0) {
                dos.write(data, 0, read);
            }
        }
        return bos.toByteArray();
    }

    protected static InputStream openStream(HttpURLConnection connection)
            throws IOException {
        // Content-Encoding is compared case-insensitively, and a null header falls through to the
        // plain stream.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            return new GZIPInputStream(connection.getInputStream());
        }
        return connection.getInputStream();
    }

    protected static void configureConnection(HttpURLConnection connection) {
        // 20 s to connect and 30 s for each blocking read, so a slow body can take far longer than
        // 50 s in total.
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.addRequestProperty("User-Agent", "Android/Adman");
        connection.setDoInput(true);
    }

    /**
     * Called once per execute; every subclass here returns a string fixed at construction.
     */
    protected abstract String getUrl();
}
