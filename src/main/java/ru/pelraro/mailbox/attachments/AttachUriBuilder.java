/*
 * Lets each attachment kind turn a builder the caller supplies into its download address.
 */
package ru.pelraro.mailbox.attachments;

import android.net.Uri;

import java.io.UnsupportedEncodingException;

public interface AttachUriBuilder {
    Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException;
}
