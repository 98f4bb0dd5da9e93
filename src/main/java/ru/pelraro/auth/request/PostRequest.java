/*
 * Turns an AbstractHttpRequest into a form-encoded POST. prepareConnection switches the connection
 * to POST and writes the body. The body parameters come from the subclass's prepareBodyParams on
 * first use and are cached in mPostParams. The host provider from the superclass is wrapped so
 * that signing covers those same body parameters, which ties the signature and the written body to
 * one list. Because the signer and the writer both go through getPostParams, prepareBodyParams
 * runs once per request object unless it returns null.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;

import ru.pelraro.HostProvider;
import ru.pelraro.ExtraParamsSigner;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PostRequest")
public abstract class PostRequest extends AbstractHttpRequest {

    private static final Log LOG = Log.forClass(PostRequest.class);

    /**
     * Filled lazily by getPostParams and null until then, so the signer and the body writer share
     * one list instance.
     */
    private List<NameValuePair> mPostParams;

    protected PostRequest(HostProvider hostProvider) {
        super(hostProvider);
    }

    @Override
    protected HostProvider initHostProvider() {
        // Only a non-null provider is wrapped; a null from the superclass is returned unchanged.
        HostProvider hostProvider = super.initHostProvider();

        if (hostProvider != null) {
            hostProvider = new PostParamsProvider(hostProvider);
        }
        return hostProvider;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        try {
            // Must be set before writeRequestBody calls getOutputStream, because HttpURLConnection
            // refuses to open an output stream while doOutput is false.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            writeRequestBody(connection);
        } catch (ProtocolException e) {
            // A ProtocolException from setting the method or from writing is logged and not
            // rethrown, and the request status is left as it is.
            LOG.errorWithThrowable("ProtocolException", e);
        }
    }

    protected void writeRequestBody(HttpURLConnection connection) throws IOException {
        try {
            // Joins the pairs as name=value with '&' and percent-encodes them in UTF-8, so [a=1,
            // b="x y"] becomes "a=1&b=x+y".
            StringEntity entity = new UrlEncodedFormEntity(getPostParams(), "UTF-8");
            if (entity != null) {
                OutputStream out = null;
                try {
                    out = connection.getOutputStream();
                    entity.writeTo(out);
                } finally {
                    // The stream is flushed and closed in finally so it is released even when
                    // writeTo throws. An IOException from close is only logged, and an exception
                    // from writeTo still propagates.
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            LOG.errorWithThrowable("IOException while writing request body", e);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset marks the request as ERROR instead of throwing, and no body
            // is written.
            setStatus(Request.ResponseStatus.ERROR);
            LOG.errorWithThrowable("UnsupportedEncodingException", e);
        }
    }

    protected List<NameValuePair> getPostParams() {
        if (mPostParams == null) {
            mPostParams = prepareBodyParams();
        }
        return mPostParams;
    }

    protected abstract List<NameValuePair> prepareBodyParams();

    // Delegates to the wrapped provider, but signs the request with the POST body parameters.
    private class PostParamsProvider implements HostProvider {

        private HostProvider provider;

        PostParamsProvider(HostProvider provider) {
            this.provider = provider;
        }

        @Override
        public Uri.Builder createUriBuilder() {
            return provider.createUriBuilder();
        }

        @Override
        public String getUserAgent() {
            return provider.getUserAgent();
        }

        @Override
        public void appendParameters(Uri.Builder builder) {
            provider.appendParameters(builder);
        }

        @Override
        public void appendSignature(Uri.Builder builder, HostProvider.SignatureProvider signatureProvider) {
            // Replaces the incoming signer with one built from the URI assembled so far plus the
            // POST body parameters, so the signature also covers the form fields.
            provider.appendSignature(builder, new ExtraParamsSigner(builder.build(), getPostParams()));
        }
    }
}
