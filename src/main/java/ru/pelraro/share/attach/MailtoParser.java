/*
 * Parses one mailto Uri into fields held on the instance; call parse before reading the getters,
 * which return null for any part the address lacks.
 */
package ru.pelraro.share.attach;

import android.net.Uri;

/**
 * Reads a mailto: address: the recipients before "?" and the to, cc, bcc, subject and body fields
 * of its query.
 */
class MailtoParser {
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String body;

    void parse(Uri uri) {
        // The encoded form keeps %-escapes, so an escaped "?" inside a recipient is not taken as
        // the start of the query.
        final String part = uri.getEncodedSchemeSpecificPart();
        final int queryStart = part.indexOf('?');
        final String recipients = queryStart < 0 ? part : part.substring(0, queryStart);
        to = recipients.length() == 0 ? null : Uri.decode(recipients);
        if (queryStart >= 0) {
            // getQueryParameter throws for opaque URIs such as mailto:, so the query is placed
            // behind an http authority to form a hierarchical Uri whose values come back decoded.
            final Uri parsed = Uri.parse("http://mailto/?" + part.substring(queryStart + 1));
            final String moreTo = parsed.getQueryParameter("to");
            if (moreTo != null) {
                // A to= field is joined to the recipients before "?", for example
                // "mailto:a@x?to=b@y" gives "a@x,b@y"; only the first to= value is read.
                to = to == null ? moreTo : to + "," + moreTo;
            }
            cc = parsed.getQueryParameter("cc");
            bcc = parsed.getQueryParameter("bcc");
            subject = parsed.getQueryParameter("subject");
            body = parsed.getQueryParameter("body");
        }
    }

    String getTo() {
        return to;
    }

    String getCc() {
        return cc;
    }

    String getBcc() {
        return bcc;
    }

    String getSubject() {
        return subject;
    }

    String getBody() {
        return body;
    }
}
