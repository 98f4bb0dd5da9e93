/*
 * Fills the recipients, copy and blind-copy lists, subject and body for mail-addressing intents.
 * canHandle both decides and parses. ACTION_SEND with plain/text, and ACTION_SENDTO without a
 * mailto: URI, take recipients from EXTRA_EMAIL or the data URI. VIEW or SENDTO with a mailto: URI
 * is parsed fully by MailtoParser. attach then pushes all five fields into the builder.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class MailtoHandler extends AttachHandler {
    private String[] recipients;
    private String subject;
    private String body;
    private String[] copyRecipients;
    private String[] blindCopyRecipients;

    protected MailtoHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    /**
     * Extras win over data: the URI is used only when extras are absent or lack EXTRA_EMAIL. With
     * extras but no EXTRA_EMAIL and no data the result is null; with neither extras nor data it is
     * an empty array.
     */
    private String[] extractRecipients(Intent intent) {
        final Bundle extras = intent.getExtras();
        final Uri data = intent.getData();
        final String[] emails;
        if (extras != null) {
            emails = emailsFromExtras(extras);
            if (emails == null && data != null) {
                return addressFromUri(data);
            }
            return emails;
        } else if (data != null) {
            return addressFromUri(data);
        } else {
            return new String[0];
        }
    }

    private String[] emailsFromExtras(Bundle extras) {
        // EXTRA_EMAIL may hold a single String or a String array; a single value is wrapped into a
        // one-element array.
        final Object emails = extras.get(Intent.EXTRA_EMAIL);
        if (emails instanceof String) {
            return new String[] { (String) emails };
        }
        return (String[]) emails;
    }

    private String[] addressFromUri(Uri data) {
        // The scheme-specific part is taken whole, so mailto:X?subject=Y yields X?subject=Y as one
        // recipient.
        return new String[] { data.getSchemeSpecificPart() };
    }

    @Override
    boolean canHandle(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "plain/text".equals(intent.getType())) {
            recipients = extractRecipients(intent);
            return true;
        } else if ((Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SENDTO.equals(intent.getAction()))
                && intent.getData() != null && "mailto".equals(intent.getData().getScheme())) {
            parseMailto(intent);
            return true;
        } else if (Intent.ACTION_SENDTO.equals(intent.getAction())){
            recipients = extractRecipients(intent);
            return true;
        }
        return false;
    }

    private void parseMailto(Intent intent) {
        final MailtoParser parser = new MailtoParser();
        parser.parse(intent.getData());
        if (parser.getTo() != null) {
            // Comma-separated lists are split without trimming, so "x, y" gives "x" and " y".
            recipients = parser.getTo().split(",");
        }
        if (parser.getCc() != null) {
            copyRecipients = parser.getCc().split(",");
        }
        if (parser.getBcc() != null) {
            blindCopyRecipients = parser.getBcc().split(",");
        }
        subject = parser.getSubject();
        body = parser.getBody();
    }

    @Override
    void attach() {
        // Each setter ignores null, so fields the intent didn't supply leave the builder's earlier
        // values in place.
        builder.setRecipients(recipients)
                .setCopyRecipients(copyRecipients)
                .setBlindCopyRecipients(blindCopyRecipients)
                .setSubject(subject)
                .setBody(body);
    }
}
