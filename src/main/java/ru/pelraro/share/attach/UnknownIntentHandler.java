/*
 * A member of the AttachHandler family: canHandle filters the intent's data Uri by scheme, and
 * attach writes it through the builder given to the constructor.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.pelraro.share.NewMailParameters;

/**
 * An address of a kind that no other handler takes (not a file, content or mailto: address) goes into
 * the body as text, as a shared link does.
 */
class UnknownIntentHandler extends AttachHandler {

    protected UnknownIntentHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        final Uri data = intent.getData();
        // A Uri without a scheme, such as a bare path, is refused, while an https link passes.
        return data != null && data.getScheme() != null && !"file".equals(data.getScheme())
                && !"content".equals(data.getScheme()) && !"mailto".equals(data.getScheme());
    }

    @Override
    void attach() {
        // getData() is dereferenced without a check, so this relies on canHandle having accepted
        // the same intent.
        builder.setBody(getIntent().getData().toString());
    }
}
