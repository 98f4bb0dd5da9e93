/*
 * Sends a folder rename to the server. onPrepareUrl puts the account login, the folder id and the
 * new name in the query. onPostExecuteRequest returns an EmptyResult without reading the response.
 * Params holds the id and the name, and defines value equality over them plus the MailboxParams
 * fields.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Renames a folder.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "folders", "edit"})
public class UpdateFolder extends GzipServerCommand<UpdateFolder.Params, EmptyResult> {

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The id 42 is sent as "42". String.valueOf turns a null name into the text "null", so the
        // name parameter is always present.
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("id", String.valueOf(getParams().id))
                .appendQueryParameter("name", String.valueOf(getParams().name))
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    public static class Params extends MailboxParams {
        private final long id;
        private final String name;

        public Params(MailboxContext mailboxContext, long id, String name) {
            super(mailboxContext);
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return id == params.id && (name != null ? name.equals(params.name) : params.name == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the long into an int by XOR-ing its high and low halves, the same way
            // Long.hashCode does. For example, id 1L<<32 hashes to 1, so ids differing only in
            // their upper bits still hash differently from 0.
            result = 31 * result + (int) (id ^ (id >>> 32));
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }
}
