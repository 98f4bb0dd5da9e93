/*
 * Sends a logout request for one cookie. When the request finishes uncancelled with an OK status,
 * it removes the matching Session from the local store.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.Session;

public class DeleteSessionCommand extends LogoutRequestCommand {

    private final Dao<Session, String> sessionDao;

    public DeleteSessionCommand(Context context, String cookieValue) {
        // The cookie is the only value carried in Params; the first argument is null.
        super(context, new Params(null, cookieValue));
        sessionDao = MailContentProvider.getSessionDao(context);
    }

    @Override
    protected void onDone() {
        if (!isCancelled() && statusOK()) {
            // The row to delete is described by a new Session that carries only the cookie value.
            Session session = new Session();
            session.setCookieValue(getParams().mCookie);
            try {
                sessionDao.delete(session);
            } catch (SQLException e) {
                // SQL errors are printed and swallowed, so onDone never throws for them.
                e.printStackTrace();
            }
        }
    }
}
