/*
 * Copies EXTRA_TEXT into the body and the subject or title extra into the subject, for ACTION_SEND
 * intents that have no type or type text/html.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.share.NewMailParameters;

class SendTextHandler extends AttachHandler {
    protected SendTextHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        // Any other type, such as text/plain, is refused here.
        return Intent.ACTION_SEND.equals(intent.getAction())
                && (intent.getType() == null? true : intent.getType().equals("text/html"));
    }

    @Override
    void attach() {
        builder.setBody(getText(getIntent()));
        builder.setSubject(getSubject(getIntent()));
    }
}
