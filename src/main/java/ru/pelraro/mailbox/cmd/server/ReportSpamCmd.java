/*
 * Performs the superclass move request, then appends nospam=1 to the URL that the superclass
 * built.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

public class ReportSpamCmd extends MoveMessage {

    public ReportSpamCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return super.onPrepareUrl(builder).buildUpon().appendQueryParameter("nospam", String.valueOf(1)).build();
    }
}
