/*
 * Wires the share pipeline. One Builder is shared by every handler and by the processor, so all of
 * them write into the parameters it finally builds.
 */
package ru.pelraro.share.attach;

import android.content.Context;

import ru.pelraro.share.IntentProcessor;
import ru.pelraro.share.MailIntentProcessor;
import ru.pelraro.share.NewMailParameters;

public class AttachmentsFromIntentReader {
    public static IntentProcessor createProcessor(Context context) {
        final NewMailParameters.Builder parametersBuilder = new NewMailParameters.Builder();
        // ErrorToastHandler is the fallback, consulted only when none of the handlers below
        // reports success.
        final MailIntentProcessor processor = new MailIntentProcessor(parametersBuilder, new ErrorToastHandler(parametersBuilder, context));
        // Registration order is run order. Since every handler runs, later ones overwrite fields
        // set earlier; e.g. MailtoHandler, added last, can replace the body and subject that
        // TextExtrasHandler set.
        processor.addHandler(new TextExtrasHandler(parametersBuilder, context));
        processor.addHandler(new SendTextHandler(parametersBuilder, context));
        processor.addHandler(new StreamHandler(parametersBuilder, context));
        processor.addHandler(new ImageTextHandler(parametersBuilder, context));
        processor.addHandler(new FileAttachHandler(parametersBuilder, context));
        processor.addHandler(new AttachHelper(parametersBuilder, context));
        processor.addHandler(new UnknownIntentHandler(parametersBuilder, context));
        processor.addHandler(new MailtoHandler(parametersBuilder, context));
        return processor;
    }
}
