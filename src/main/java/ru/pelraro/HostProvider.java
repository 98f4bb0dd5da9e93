/*
 * Contract for building request URIs: a builder preset with scheme and host, a user agent, common
 * query parameters, and a signature parameter taken from a SignatureProvider.
 */
package ru.pelraro;

import android.net.Uri;

public interface HostProvider
{
    public static interface SignatureProvider {
        public String getSignature();
    }

    public Uri.Builder createUriBuilder();

    public String getUserAgent();

    public void appendParameters(Uri.Builder builder);

    public void appendSignature(Uri.Builder builder, SignatureProvider signatureProvider);
}
