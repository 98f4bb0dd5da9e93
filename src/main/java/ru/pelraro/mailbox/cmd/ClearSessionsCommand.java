/*
 * One-step database command over the session DAO, which is passed in as its params.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Log;

/**
 * Deletes the stored sessions that belong to no account.
 */
@Log.LogConfig(level = Log.Level.D, tag = "ClearSessionsCommand")
public class ClearSessionsCommand extends AbstractCommand<Dao<Session, String>, Object> {

    private static final Log LOG = Log.forClass(ClearSessionsCommand.class);

    public ClearSessionsCommand(Context context, Dao<Session, String> sessionDao) {
        super(sessionDao);
    }

    @Override
    protected Object onExecute() {
        try {
            // Queries the rows whose account id is null, then deletes that list in one call; the
            // result is the DAO's delete count, or null after an SQLException.
            return getParams().delete(getParams().queryBuilder().where().isNull(Session.ACCOUNT_ID).query());
        } catch (SQLException e) {
            LOG.errorWithThrowable("cannot clear sessions", e);
            return null;
        }
    }
}
