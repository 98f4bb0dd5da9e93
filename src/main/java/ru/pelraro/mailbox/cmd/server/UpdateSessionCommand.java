/*
 * Sends a logout request using the auth token cached in AccountManager for the profile's login,
 * then decides from the outcome whether to write a Session for that profile and token back through
 * the Dao.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

public class UpdateSessionCommand extends LogoutRequestCommand {

    private static final Log log = Log.forClass(UpdateSessionCommand.class);
    private final Dao<Session, String> sessionDao;
    private final MailboxProfile profile;

    public UpdateSessionCommand(Context context, MailboxProfile profile) {
        // peekAuthToken returns only a cached token, or null, without prompting the user.
        super(context, new Params(null, AccountManager.get(context).peekAuthToken(
                new Account(profile.getLogin(), "com.my.mail"), "ru.pelraro")));
        sessionDao = MailContentProvider.getSessionDao(context);
        this.profile = profile;
    }

    @Override
    protected void onDone() {
        // With no response, the session is saved. With a 2xx or 3xx status, it is saved only when
        // the network is unavailable. Any other status, such as 401, always saves it. For example,
        // 302 becomes "302", which starts with "3", so it is saved only when offline.
        if (getResponse() == null) {
            saveSession();
        } else {
            String code = String.valueOf(getResponse().getStatusCode());
            if (code.startsWith("3") || code.startsWith("2")) {
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    saveSession();
                }
            } else {
                saveSession();
            }
        }
    }

    /**
     * Dao.update changes an existing row and inserts nothing. SQL errors are printed and
     * swallowed.
     */
    private void saveSession() {
        Session session = new Session(profile, getParams().mCookie);
        try {
            sessionDao.update(session);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
