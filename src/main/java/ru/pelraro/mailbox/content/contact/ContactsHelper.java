/*
 * ORMLite open helper for a separate contacts database that holds the Contact and Phone tables. On
 * upgrade it tries the migration built by ContactsMigrationFactory for the version pair. If that
 * throws anything, it falls back to migrate. migrate drops only the Contact table and reruns
 * onCreate, and createTableIfNotExists leaves an existing Phone table as it is.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.migration.ContactsMigrationFactory;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Log;

@SuppressWarnings("unused")
@Log.LogConfig(level = Log.Level.V, tag = "ContactsHelper")
public class ContactsHelper extends OrmLiteSqliteOpenHelper implements Migration {
	private static final Log LOG = Log.forClass(ContactsHelper.class);

    private static final String DB_NAME = "mail_contacts";

    private static final int DB_VERSION = 5;

    public ContactsHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// Both calls share one try, so if Contact creation throws, the Phone table is not
			// attempted.
			TableUtils.createTableIfNotExists(connectionSource, Contact.class);
			TableUtils.createTableIfNotExists(connectionSource, Phone.class);
		} catch (SQLException e) {
			// table creation errors are ignored
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
        try {
            ContactsMigrationFactory factory = new ContactsMigrationFactory();
            Migration migration = factory.createMigration(oldVersion, newVersion);
            migration.migrate(db);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                migrate(db);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
	}

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		// The ignoreErrors flag set to true means a missing contact table does not stop the
		// rebuild.
		TableUtils.dropTable(connectionSource, Contact.class, true);
		onCreate(db, connectionSource);
	}

}
