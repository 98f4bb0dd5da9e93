/*
 * Deletes one or more mail filters on the server for the account login and returns an empty
 * result. Each id becomes its own repeated id query parameter.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes filters by id.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "filters", "delete"})
public class DeleteFilter extends GzipServerCommand<DeleteFilter.Params, EmptyResult> {

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin());
        // Example: ids "a" and "b" give id=a&id=b after the email; with no ids only the email
        // parameter is sent.
        for (String id : getParams().ids) {
            builder.appendQueryParameter("id", id);
        }
        return builder.build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    public static class Params extends MailboxParams {
        private final String[] ids;

        public Params(MailboxContext mailboxContext, String... ids) {
            super(mailboxContext);
            // Copying the varargs array keeps later changes by the caller out of the URL and out
            // of equals and hashCode.
            this.ids = Arrays.copyOf(ids, ids.length);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Arrays.equals(ids, ((Params) o).ids);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode and Arrays.equals compare content in order, so the same ids in
            // another order make a different Params.
            return 31 * super.hashCode() + Arrays.hashCode(ids);
        }
    }
}
