/*
 * Fallback handler that shows a short error toast for any intent carrying extras or data, leaving
 * the builder untouched. An intent with neither gets no toast and counts as unhandled.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.share.NewMailParameters;

class ErrorToastHandler extends AttachHandler {
    protected ErrorToastHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        return intent.getExtras() != null || intent.getData() != null;
    }

    @Override
    void attach() {
        Toast.makeText(context, R.string.share_def_error_msg, Toast.LENGTH_SHORT).show();
    }
}
