/*
 * Asks the server to end the account's sessions. The only data sent is the current login, as the
 * email parameter. onPostExecuteRequest returns an EmptyResult without reading the response.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.EmptyResult;

/**
 * Ends every session and token of the account on the server.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user", "sessions", "terminate"})
public class TerminateSessionCommand extends GzipServerCommand<MailboxParams, EmptyResult> {

    public TerminateSessionCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The login comes from the mailbox context carried by the params given to the constructor.
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }
}
