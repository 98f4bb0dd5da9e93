/*
 * Reuses RemoveMobileCommand's request and answer handling and adds only the new phone and the
 * confirmation token to the URL. onPrepareUrl appends these two parameters to the builder. It then
 * lets the base add its own parameters and build the Uri, so the base's answer parsing applies
 * unchanged.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks to move the account to a new phone, with the proof that the current phone was confirmed;
 * a code goes to the new phone and the answer is its reg token.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user", "mobile", "phone", "change"})
public class ChangePhoneCommand extends RemoveMobileCommand {

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The constructor accepts only this class's Params, so the cast holds.
        builder.appendQueryParameter("phone", ((Params) getParams()).newPhone);
        builder.appendQueryParameter("auth_token", ((Params) getParams()).authToken);
        // The parameters are appended before delegating, because the base returns the finished Uri
        // and anything added afterwards would not be in it.
        return super.onPrepareUrl(builder);
    }

    public static class Params extends MailboxParams {
        private final String authToken;
        private final String newPhone;

        public Params(MailboxContext mailboxContext, String authToken, String newPhone) {
            super(mailboxContext);
            this.authToken = authToken;
            this.newPhone = newPhone;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // After the base fields, the token and the new phone are compared null-safely.
            return (authToken != null ? authToken.equals(params.authToken) : params.authToken == null)
                    && (newPhone != null ? newPhone.equals(params.newPhone) : params.newPhone == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
            result = 31 * result + (newPhone != null ? newPhone.hashCode() : 0);
            return result;
        }
    }
}
