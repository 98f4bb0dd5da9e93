/*
 * Deletes one folder by its numeric id for the account login; the answer body is not read, and a
 * success always yields an empty EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes a folder; its messages go to the trash.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "folders", "delete"})
public class DeleteFolder extends GzipServerCommand<DeleteFolder.Params, EmptyResult> {

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The id goes as decimal text through String.valueOf, next to the login that picks the
        // account.
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("id", String.valueOf(getParams().id))
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    public static class Params extends MailboxParams {
        private final long id;

        public Params(MailboxContext mailboxContext, long id) {
            super(mailboxContext);
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return id == params.id;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit id into an int the way Long.hashCode does: id 5 gives 5, and id 1L
            // << 32 gives 1, so ids that differ only in their high bits can collide.
            result = 31 * result + (int) (id ^ (id >>> 32));
            return result;
        }
    }
}
