/*
 * Stores a mailbox profile keyed by its login. If a row already exists, it is updated with the new
 * data but keeps its stored orderNumber. A new profile gets an orderNumber one past that of the
 * last profile in sort order, plus an empty invalid-sessions collection, before it is created. SQL
 * errors are printed, and the method always returns null.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.EagerForeignCollection;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "UpdateSessionWithProfileCmd")
public class SaveProfileCommand extends AbstractCommand<MailboxProfile, Object> {

    private final static Log LOG = Log.forClass(SaveProfileCommand.class);

    private MailboxProfile profile;

    private final Dao<MailboxProfile, String> profileDao;

    public SaveProfileCommand(MailboxProfile params, Dao<MailboxProfile, String> profileDao) {
        super(params);
        profile = params;
        this.profileDao = profileDao;
    }

    @Override
    protected Object onExecute() {
        try {
            List<MailboxProfile> profiles = profileDao.queryForAll();
            // The sort uses MailboxProfile's natural ordering, and the last element supplies the
            // base number. For example, if the last profile has orderNumber 3, a new profile gets
            // 4.
            Collections.sort(profiles);
            final MailboxProfile updatedProfile = profileDao.queryForId(profile.getLogin());
            if (null != updatedProfile) {
                // update session, preserve orderNumber
                profile.setOrderNumber(updatedProfile.getOrderNumber());
                profileDao.update(profile);
                // After the update, the field points to the row as it was read before the update.
                profile = updatedProfile;
            } else {
                // With no stored profiles, the new profile keeps whatever orderNumber it already
                // had.
                if (profiles.size() > 0) {
                    int newOrderNumber = profiles.get(profiles.size() - 1).getOrderNumber();
                    profile.setOrderNumber(newOrderNumber + 1);
                }
                profile.setInvalidSessions(new EagerForeignCollection<>(null, null, null, null, null, true));
                profileDao.create(profile);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
