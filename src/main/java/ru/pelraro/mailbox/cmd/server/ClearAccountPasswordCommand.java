/*
 * Clears the password held in the command's MailboxProfile, then writes that profile back through
 * the account DAO from MailContentProvider.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

/**
 * Used to clear account password.
 */
public class ClearAccountPasswordCommand extends AbstractCommand {

    private final static Log LOG = Log.forClass(ClearAccountPasswordCommand.class);

    private final Context context;

    @Override
    protected Object onExecute() {
        // runClearPassword always returns null, so executing this command yields no result object.
        return runClearPassword();
    }

    public ClearAccountPasswordCommand(Context context, MailboxProfile profile) {
        super(profile);
        this.context = context;
    }

    protected CommandResult runClearPassword() {
        clearAccountPassword();
        return null;
    }

    /**
     * The password is cleared in memory first, and only then persisted. If update throws
     * SQLException, the error is only printed, so the in-memory profile stays cleared while the
     * stored row may keep its old password.
     */
    private void clearAccountPassword() {
        ((MailboxProfile) getParams()).clearPassword();
        Dao acDao = MailContentProvider.getAccountDao(context);
        try {
            acDao.update(getParams());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
