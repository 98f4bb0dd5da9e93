/*
 * Sends a request to create a mail folder with the name from its params for the signed-in login,
 * under the Tornado Mpop API. The answer carries nothing the app reads, so a success always yields
 * an empty EmptyResult. Params adds the name to the mailbox params, so two requests are equal only
 * when both mailbox and name match.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Creates a folder named by the params.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "folders", "add"})
public class CreateFolder extends GzipServerCommand<CreateFolder.Params, EmptyResult> {

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The login from the mailbox profile picks the account, and Uri.Builder escapes both
        // values.
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("name", String.valueOf(getParams().name))
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    public static class Params extends MailboxParams {
        private final String name;

        public Params(MailboxContext mailboxContext, String name) {
            super(mailboxContext);
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Two null names count as equal, and hashCode gives a null name 0 to stay consistent
            // with this.
            return (name != null ? name.equals(params.name) : params.name == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }
}
