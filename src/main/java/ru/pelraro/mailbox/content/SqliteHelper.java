/*
 * ORMLite open helper for the mail database. One fixed, ordered set of entity classes drives table
 * creation, clearing and dropping through a small per-class callback. On upgrade it tries the
 * migration that MigrationFactory builds for the version pair. If that throws anything, it falls
 * back to migrate, which drops every entity table and recreates it, so stored data is lost.
 * clearTables empties every table along with its DAO object cache. clearCache empties only the
 * attachment, message content and message tables.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationFactory;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "SqliteHelper")
public class SqliteHelper extends OrmLiteSqliteOpenHelper implements Migration {
    static final String DB_NAME = "mailbox_db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and new numbers on
     * devices that already hold the database.
     */
    static final int DB_VERSION = 62;
    private static final Log LOG = Log.forClass(SqliteHelper.class);

    /**
     * LinkedHashSet keeps insertion order, so tables are created, cleared and dropped in the order
     * listed below.
     */
    private static final Set<Class<?>> sEntities = new LinkedHashSet<Class<?>>();
	static {
	    sEntities.add(MailBoxFolder.class);
	    sEntities.add(Attach.class);
		sEntities.add(MailMessageContent.class);
		sEntities.add(MailMessage.class);
		sEntities.add(MailboxProfile.class);
		sEntities.add(Session.class);
		sEntities.add(AttachLink.class);
		sEntities.add(AttachCloud.class);
        sEntities.add(Filter.class);
        sEntities.add(FilterCondition.class);
		sEntities.add(NewMailPush.class);
	}

    private final MailApplication mContext;

	public SqliteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
        // Kept as MailApplication for MigrationFactory; an application context of another type
        // makes the cast throw ClassCastException.
        mContext = (MailApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db, final ConnectionSource connectionSource) {
		applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> klass) {
                try {
                    // createTableIfNotExists lets migrate rerun onCreate even if some drop failed.
                    // A class that fails is printed and skipped, and the remaining tables are
                    // still created.
                    TableUtils.createTableIfNotExists(connectionSource, klass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            MigrationFactory factory = new MigrationFactory(mContext);
            Migration migration = factory.createMigration(oldVersion, newVersion);
            migration.migrate(db);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception leads here, including one from createMigration. Failures of this full
            // rebuild are only printed, and the upgrade still returns normally.
            try {
                migrate(db);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
	}

	public void clearTables() {
	    applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> klass) {
                try {
                    final Dao<?, ?> dao = getDao(klass);
                    // The DAO cache is emptied together with the table, so cached objects for
                    // deleted rows are not handed out afterwards.
                    ObjectCache objectCache = dao.getObjectCache();
                    if (objectCache != null) {
                        objectCache.clearAll();
                    }
                    TableUtils.clearTable(connectionSource, klass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
	}

    public void clearCache() {
        // A HashSet gives these three tables no fixed clearing order, unlike sEntities.
        Set<Class<?>> entities = new HashSet<Class<?>>();
        entities.add(Attach.class);
        entities.add(MailMessageContent.class);
        entities.add(MailMessage.class);
        applyToEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> klass) {
                try {
                    final Dao<?, ?> dao = getDao(klass);
                    ObjectCache objectCache = dao.getObjectCache();
                    if (objectCache != null) {
                        // Only this class's entries are removed, whereas clearTables calls
                        // clearAll.
                        objectCache.clear(klass);
                    }
                    TableUtils.clearTable(connectionSource, klass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, entities);
    }
	
	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> klass) {
                try {
                    // With the ignoreErrors flag set to true, a missing table does not abort the
                    // drop, and the loop moves on to the next class.
                    TableUtils.dropTable(connectionSource, klass, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        // Tables are recreated only after every drop has been attempted.
        onCreate(db, connectionSource);
	}

    private void applyToAllEntities(ClassSpecificOperation operation) {
        applyToEntities(operation, sEntities);
    }

    private void applyToEntities(ClassSpecificOperation operation, Collection<Class<?>> entities) {
        for (Class<?> entity : entities) {
            operation.performOperationOverClass(entity);
        }
    }

    private interface ClassSpecificOperation {
        void performOperationOverClass(Class<?> klass);
    }

    public Application getApplicationContext() {
        return mContext;
    }

    public static int getDbVersion() {
        return DB_VERSION;
    }
}
