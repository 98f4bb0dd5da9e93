/*
 * Base for commands that send their parameters as a URL-encoded form in a POST body. While the
 * connection is prepared, it switches the method to POST, enables output and writes the body
 * before any response is read. The host provider is wrapped so that the request signature is
 * computed from the same POST parameters that form the body. getPostParams parses the parameters
 * once and caches them, so the body and the signature always share one list.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import ru.pelraro.HostProvider;
import ru.pelraro.ExtraParamsSigner;

public abstract class FormPostCmd<P extends MailboxParams, T> extends ServerCommandBase<P, T> {
    /**
     * Filled lazily by getPostParams and shared by createEntity and
     * PostHostProvider.appendSignature.
     */
    private List<NameValuePair> postParams;

    public FormPostCmd(Context context, P params) {
        super(context, params);
    }

    public FormPostCmd(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected HostProvider initHostProvider() {
        // Wraps whatever provider the superclass would use, changing only how signatures are
        // built.
        return new PostHostProvider(super.initHostProvider());
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection conn) throws BadSessionException {
        super.onPrepareConnection(conn);
        try {
            conn.setRequestMethod("POST");
            // Output must be enabled before writeEntity calls getOutputStream, and both must
            // happen before the response is requested.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            writeEntity(conn, createEntity());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream is flushed and closed in finally only if it was opened. An exception from writeTo
     * still propagates after the close.
     */
    protected void writeEntity(HttpURLConnection conn, HttpEntity entity) throws IOException {
        OutputStream stream = null;
        try {
            stream = openOutputStream(conn);
            entity.writeTo(stream);
        } finally {
            if (stream != null) {
                stream.flush();
                stream.close();
            }
        }
    }

    protected HttpEntity createEntity() throws IOException {
        // Form encoding uses UTF-8 for all names and values.
        return new UrlEncodedFormEntity(getPostParams(), "UTF-8");
    }

    /**
     * A separate hook, so subclasses can supply the stream the body is written to.
     */
    protected OutputStream openOutputStream(HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    protected List<NameValuePair> getPostParams() {
        // Parsed from the command params on first use. Later calls return the same list even if
        // the params change afterwards.
        if (postParams == null) {
            postParams = HttpMethod.parsePostParams(getParams());
        }
        return postParams;
    }

    // Signs requests with the POST body parameters instead of the given signature source
    private class PostHostProvider implements HostProvider {

        private HostProvider delegate;

        public PostHostProvider(HostProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public Uri.Builder createUriBuilder() {
            return delegate.createUriBuilder();
        }

        @Override
        public String getUserAgent() {
            return delegate.getUserAgent();
        }

        @Override
        public void appendParameters(Uri.Builder builder) {
            delegate.appendParameters(builder);
        }

        @Override
        public void appendSignature(Uri.Builder builder, HostProvider.SignatureProvider signatureProvider) {
            // The signatureProvider argument is not used. The signer is built from the URL as
            // built so far plus the cached POST parameters.
            delegate.appendSignature(builder, new ExtraParamsSigner(builder.build(), getPostParams()));
        }
    }
}
