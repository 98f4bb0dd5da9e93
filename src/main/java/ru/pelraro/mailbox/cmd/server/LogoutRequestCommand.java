/*
 * Asks the server to end a session by sending the given cookie instead of the account's stored
 * session, and returns an empty result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Ends the server session of the given Mpop cookie.
 */
@UrlPath(segments = {"cgi-bin", "logout"})
public class LogoutRequestCommand extends ServerCommandBase<LogoutRequestCommand.Params, EmptyResult> {

    public LogoutRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
        // This override does not call the base setUpSession, so only this cookie is attached and a
        // session other than the current one can be ended.
        connection.addRequestProperty("Cookie", "Mpop=" + getParams().mCookie);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    public static class Params extends MailboxParams {
        final String mCookie;

        public Params(MailboxContext mailboxContext, String cookie) {
            super(mailboxContext);
            mCookie = cookie;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Equality and hashCode cover the mailbox and the cookie, and two null cookies count
            // as equal.
            return mCookie != null ? mCookie.equals(params.mCookie) : params.mCookie == null;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mCookie != null ? mCookie.hashCode() : 0);
        }
    }
}
