/*
 * Copies the text, the subject or title, and the EXTRA_EMAIL addresses into the builder whenever
 * any of those four keys is present, whatever the action or type.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class TextExtrasHandler extends AttachHandler {
    protected TextExtrasHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    private boolean hasTextExtras(Bundle extras, String type) {
        // Key presence, not value, decides, so a key mapped to null still matches.
        return extras != null
                && (extras.containsKey(Intent.EXTRA_TEXT)
                || extras.containsKey(Intent.EXTRA_TITLE)
                || extras.containsKey(Intent.EXTRA_SUBJECT)
                || extras.containsKey(Intent.EXTRA_EMAIL));
    }

    @Override
    boolean canHandle(Intent intent) {
        return hasTextExtras(intent.getExtras(), intent.getType());
    }

    @Override
    void attach() {
        builder.setBody(getText(getIntent()));
        builder.setSubject(getSubject(getIntent()));
        // setRecipients ignores null, so an intent without EXTRA_EMAIL keeps any earlier
        // recipients.
        builder.setRecipients(getEmails(getIntent()));
    }
}
