/*
 * Base for handlers that share one NewMailParameters.Builder. handle stores the intent and asks
 * the subclass's canHandle; only on success does it call attach, which reads the stored intent and
 * writes into the builder. Static helpers read the text, subject and address extras.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.IntentHandler;
import ru.pelraro.share.NewMailParameters;

abstract class AttachHandler implements IntentHandler {
    protected final Context context;
    protected final NewMailParameters.Builder builder;
    /**
     * Set on every handle call, even when canHandle fails, so attach and getIntent see the intent
     * of the latest call.
     */
    private Intent intent;

    protected AttachHandler(NewMailParameters.Builder builder, Context context) {
        this.builder = builder;
        this.context = context;
    }

    @Override
    public boolean handle(Intent intent) {
        this.intent = intent;
        if (canHandle(intent)) {
            attach();
            return true;
        }
        return false;
    }

    abstract void attach();

    abstract boolean canHandle(Intent intent);

    public Intent getIntent() {
        return intent;
    }

    /**
     * Precondition: the intent carries extras. The result is null when EXTRA_TEXT is absent.
     */
    public static CharSequence getText(Intent intent) {
        return intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
    }

    /**
     * EXTRA_SUBJECT wins over EXTRA_TITLE when both are present. Returns null when neither key is
     * present or there are no extras.
     */
    public static CharSequence getSubject(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                return extras.getCharSequence(Intent.EXTRA_SUBJECT);
            } else if (extras.containsKey(Intent.EXTRA_TITLE)) {
                return extras.getCharSequence(Intent.EXTRA_TITLE);
            }
        }
        return null;
    }

    protected static String[] getEmails(Intent intent) {
        return intent.getExtras().getStringArray(Intent.EXTRA_EMAIL);
    }
}
