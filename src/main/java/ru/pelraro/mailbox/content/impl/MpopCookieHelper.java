/*
 * Persists, looks up and deletes mailbox Session rows through the session DAO that
 * MailContentProvider supplies. Each DAO call runs inside a lock on the class object, so writes,
 * reads and deletes from different threads are serialized against each other. A SQLException is
 * printed and swallowed, so callers never see a failure: a failed store or delete leaves the table
 * as it was, and a failed read returns null. The current session is found by the login of the
 * profile that the application's data manager currently holds.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MpopCookieHelper")
public class MpopCookieHelper {

    private static final Log LOG = Log.forClass(MpopCookieHelper.class);

    /**
     * Inserts the session, or updates it when a row with the same id already exists; only the
     * Session object reaches storage.
     */
    public static void storeInvalidCookie(Context context, Session session, String cookieValue) {
        synchronized (MpopCookieHelper.class) {
            try {
                MailContentProvider.getSessionDao(context).createOrUpdate(session);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static Session readCurrentCookie(Context context) {

        // Resolved before taking the lock; a null current profile fails here with a
        // NullPointerException rather than inside the query.
        final MailboxProfile currentProfile = ((MailApplication) context.getApplicationContext()).getDataManager()
                .getMailboxContext().getProfile();

        synchronized (MpopCookieHelper.class) {
            try {
                QueryBuilder<Session, String> builder = MailContentProvider.getSessionDao(context)
                        .queryBuilder();
                // Matches the account_id column against the current login, and queryForFirst takes
                // the first match, or null when there is none.
                builder.where().eq("account_id", currentProfile.getLogin());
                return builder.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns an empty collection for every account.
     */
    public static Collection<String> getInvalidCookies(Context context, String accountId) {
        return Collections.emptyList();
    }

    public static void removeCookiesFromStorage(Context context, Session session) {
        // Wraps the single session in a one-element list so both overloads delete through the same
        // locked DAO call.
        List<Session> sessions = new ArrayList<Session>();
        sessions.add(session);
        removeCookiesFromStorage(context, sessions);
    }

    public static void removeCookiesFromStorage(Context context, List<Session> sessions) {
        synchronized (MpopCookieHelper.class) {
            try {
                MailContentProvider.getSessionDao(context).delete(sessions);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
