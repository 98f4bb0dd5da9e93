/*
 * Turns an incoming share or view Intent into NewMailParameters by running every registered
 * IntentHandler against it. All handlers write into one Builder supplied at construction, and
 * parseIntent builds the result from whatever they left there. The fallback handler runs only when
 * no registered handler reported success.
 */
package ru.pelraro.share;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "MailIntentProcessor", level = Log.Level.V)
public class MailIntentProcessor implements IntentProcessor {
    private final static Log log = Log.forClass(MailIntentProcessor.class);

    private final IntentHandler fallbackHandler;
    private final NewMailParameters.Builder builder;
    private final List<IntentHandler> handlers;

    public MailIntentProcessor(NewMailParameters.Builder parametersBuilder, IntentHandler fallbackHandler) {
        this.fallbackHandler = fallbackHandler;
        this.handlers = new ArrayList<>();
        this.builder = parametersBuilder;
    }


    @Override
    public NewMailParameters parseIntent(Intent intent) {
        logExtras(intent.getExtras());
        boolean openMail = false;
        // Every handler runs even after one succeeds, so later handlers may overwrite fields set
        // by earlier ones. The |= keeps the flag true once any handler returns true.
        for (IntentHandler handler : handlers) {
            openMail |= handler.handle(intent);
        }
        if (!openMail) {
            openMail = fallbackHandler.handle(intent);
        }
        if (openMail) {
            // The provider-open event is logged only when some handler, the fallback included,
            // reported success.
            Flurry.logSharingProviderOpen();
        }
        // The builder is never reset here, so values from an earlier call stay unless a handler
        // overwrites them.
        return builder.build();
    }

    public void addHandler(IntentHandler handler) {
        handlers.add(handler);
    }

    private static void logExtras(Bundle extras) {

        if (extras != null) {
            StringBuilder sb = new StringBuilder("extras is: \n");
            for (String key : extras.keySet()) {
                sb.append("key: " + key + " = \"" + extras.get(key) + "\"" + "\n");
            }
        }
    }
}
