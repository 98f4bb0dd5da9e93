/*
 * Composite command that queues two steps in order: first saving the given profile through its
 * DAO, then clearing stored sessions through the session DAO.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.ClearSessionsCommand;
import ru.pelraro.mailbox.cmd.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.SaveProfileCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class ProfileSessionCmd extends MailboxCommandBase {

    public ProfileSessionCmd(Context context, MailboxProfile profile, Dao<Session, String> sessionDao, Dao<MailboxProfile, String> profileDao) {
        addCommand(new SaveProfileCommand(profile, profileDao));
        addCommand(new ClearSessionsCommand(context, sessionDao));
    }

}
