/*
 * Stream handler variant for shares that carry text. An intent typed png/image with EXTRA_TEXT but
 * no stream only sets the body and subject. One with both subject and text extras goes through the
 * parent's stream checks and attaches its streams.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class ImageTextHandler extends StreamHandler {
    private CharSequence subject;
    private CharSequence body;
    /**
     * Chosen in canHandle and read in attach, so the two must run on the same intent and in that
     * order, as AttachHandler.handle does.
     */
    private boolean delegate;

    protected ImageTextHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null && "png/image".equals(intent.getType()) &&
                !extras.containsKey(Intent.EXTRA_STREAM) &&
                extras.containsKey(Intent.EXTRA_TEXT)) {
            delegate = false;
            subject = getSubject(intent);
            body = getText(intent);
            return true;
        } else if (extras != null && extras.containsKey(Intent.EXTRA_SUBJECT) && extras.containsKey(Intent.EXTRA_TEXT)) {
            subject = getSubject(intent);
            body = getText(intent);
            delegate = true;
            // Its ignoresTextExtras override lets the stream check pass even though text extras are
            // present.
            return super.canHandle(intent);
        }
        return false;
    }

    @Override
    protected boolean ignoresTextExtras() {
        return true;
    }

    @Override
    void attach() {
        if (delegate) {
            super.attach();
        } else {
            // The text is applied through the builder's setters, which ignore null.
            builder.setBody(body);
            builder.setSubject(subject);
        }
    }
}
