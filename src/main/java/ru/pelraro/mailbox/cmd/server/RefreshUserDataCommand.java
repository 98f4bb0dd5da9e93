package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.EmptyResult;

/**
 * Asks the server for the account's user data; an answer that refuses the session shows the
 * account is no longer signed in.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user"})
public class RefreshUserDataCommand extends GzipServerCommand<MailboxParams, EmptyResult> {

    public RefreshUserDataCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }
}
