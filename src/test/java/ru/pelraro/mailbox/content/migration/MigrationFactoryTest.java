/*
 * Runs the mailbox upgrade chains from MigrationFactory, and the address book chain from
 * ContactsMigrationFactory, on databases shaped like older versions. Each test builds such a
 * database, either today's schema trimmed back by createVersion54 or a few tables created by hand,
 * and seeds it through put, preferences or AccountManager. It then runs createMigration(from,
 * to).migrate(db) and reads single rows back with row, which joins the columns with "|". Some
 * checks read SharedPreferences or AccountManager user data instead of the database, because those
 * are where the upgrade is expected to leave settings. The last test expects
 * IllegalArgumentException for version pairs the factory has no chain for.
 */
package ru.pelraro.mailbox.content.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.AndroidConnectionSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.FoldersPushFilterActivity;
import ru.pelraro.fragments.settings.SubscriptPreference;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.contact.migration.ContactsMigrationFactory;
import ru.pelraro.start.AppTestRunner;

/**
 * The mailbox database upgrade chain, run on a database of an older version.
 */
@RunWith(AppTestRunner.class)
public class MigrationFactoryTest {

    /**
     * One login serves as the account name and as the account column of every seeded row, so rows
     * and settings all belong to one account.
     */
    private static final String LOGIN = "reader@localhost";

    @Test
    public void upgradeFrom54KeepsMailAndFillsNewColumns() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // The final assertion reads user data from this account, so it has to exist in
        // AccountManager before the upgrade runs.
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "com.my.mail"), null, null);
        SQLiteDatabase db = createVersion54(app);
        // put turns every value into a string, so order_number 0 is stored as "0".
        put(db, "accounts", "_id", LOGIN, "type", "DEFAULT", "order_number", 0);
        put(db, "folder", "_id", 0, "account", LOGIN, "name", "Inbox");
        // Priorities are seeded as "1" and "5"; the assertions below expect message 1005 to come
        // out "HIGH" and message 1002 "LOW".
        put(db, "mail_message", "id", 1, "_id", "1005", "account", LOGIN, "mFolder", 0, "priority", "1");
        put(db, "mail_message", "id", 2, "_id", "1002", "account", LOGIN, "mFolder", 0, "priority", "5");
        // from and to are SQL keywords, and ContentValues keys are written into the INSERT as
        // given, so they need the backquotes.
        put(db, "mail_message_content", "id", 1, "_id", "1005", "`from`", "ann@localhost", "`to`", LOGIN, "subject", "Hi");

        // A single migration object covers every step from 54 up to 62.
        new MigrationFactory(app).createMigration(54, 62).migrate(db);

        // row joins the three columns with "|", giving sender, recipient and subject in that
        // order.
        assertEquals("ann@localhost|" + LOGIN + "|Hi", row(db, "SELECT `from`, `to`, subject FROM mail_message_content WHERE _id = '1005'"));
        // createVersion54 dropped last_message_id; of the two messages in folder 0, 1005 and 1002,
        // the expected value is 1005, the larger id.
        assertEquals("1005", row(db, "SELECT last_message_id FROM folder WHERE _id = 0"));
        assertEquals("HIGH", row(db, "SELECT priority FROM mail_message WHERE _id = '1005'"));
        assertEquals("LOW", row(db, "SELECT priority FROM mail_message WHERE _id = '1002'"));
        // The account type seeded in the accounts table is expected to end up as AccountManager
        // user data.
        assertEquals("DEFAULT", AccountManager.get(app).getUserData(new Account(LOGIN, "com.my.mail"), "type"));
    }

    /**
     * The data manager has no accounts while the database upgrades: the per-account push folder filters stored in
     * the old text form are converted for every account of the accounts table.
     */
    @Test
    public void upgradeFrom53ConvertsEveryStoredAccountsPushFilter() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = createVersion54(app);
        // The layout is the one built for 54; only the stored version says 53, and createMigration
        // is given 53 explicitly below.
        db.setVersion(53);
        put(db, "accounts", "_id", LOGIN, "type", "DEFAULT", "order_number", 0);
        FoldersPushFilterActivity.PushFilterKeys keys = new FoldersPushFilterActivity.PushFilterKeys(LOGIN);
        // commit writes synchronously, so the stored filter is in place before the upgrade reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(keys.getKey(), "[\"0\",\"950\"]").commit();

        new MigrationFactory(app).createMigration(53, 62).migrate(db);

        // The old text form listed folders "0" and "950"; the same two ids are expected back as a
        // set.
        assertEquals(new HashSet<String>(Arrays.asList("0", "950")), FoldersPushFilterActivity.getSelectedFolders(app, LOGIN));
    }

    /** A signature changed before 42 goes to every account of the accounts table. */
    @Test
    public void upgradeFrom41To42KeepsAChangedSignatureForEveryStoredAccount() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // An in-memory database holding only the two tables this test gives the 41-to-42 step.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE accounts (_id VARCHAR PRIMARY KEY)");
        db.execSQL("CREATE TABLE mail_message (id INTEGER PRIMARY KEY)");
        put(db, "accounts", "_id", LOGIN);
        // "subscript" is a single key shared by all accounts; after the upgrade the same text is
        // expected under the key buildPrefKey makes for the login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("subscript", "Sent from my desk").commit();

        new MigrationFactory(app).createMigration(41, 42).migrate(db);

        assertEquals("Sent from my desk", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(SubscriptPreference.buildPrefKey(LOGIN), null));
    }

    /** A contact of a version 1 address book is found by its name after the upgrade. */
    @Test
    public void contactsUpgradeFrom1FindsContactsByName() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The version 1 contact table has no name_words column.
        db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, account VARCHAR, _data VARCHAR,"
                + " email VARCHAR, display_name VARCHAR, name VARCHAR, priority INTEGER)");
        // No _id is given, so AUTOINCREMENT assigns one.
        put(db, "contact", "account", LOGIN, "email", "ip@localhost", "name", "Ivan");

        new ContactsMigrationFactory().createMigration(1, 2).migrate(db);

        String words = row(db, "SELECT name_words FROM contact");
        // The column value is the assertion message, so a failure shows exactly what name_words
        // held.
        assertTrue(words, words.contains("ivan"));
    }

    @Test
    public void unknownVersionsHaveNoMigration() {
        MigrationFactory factory = new MigrationFactory((MailApplication) RuntimeEnvironment.getApplication());
        // One pair starts at 26, one ends at 63 and one goes down from 60 to 59; each must be
        // refused.
        for (int[] pair : new int[][]{{26, 62}, {62, 63}, {60, 59}}) {
            try {
                factory.createMigration(pair[0], pair[1]);
                // Reached only when createMigration returns instead of throwing; the expected
                // exception is caught and ignored.
                fail("migration from " + pair[0] + " to " + pair[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Today's tables less what 58 to 59 adds.
     */
    private static SQLiteDatabase createVersion54(MailApplication app) {
        File file = new File(app.getCacheDir(), "mailbox_db_54");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds today's tables in the file database through the helper's own create path.
        new SqliteHelper(app).onCreate(db, new AndroidConnectionSource(db));
        // Removes the column the javadoc says 58 to 59 adds, so the 54-to-62 chain has to add it
        // again.
        db.execSQL("ALTER TABLE folder DROP COLUMN last_message_id");
        db.setVersion(54);
        return db;
    }

    /**
     * Arguments alternate column name and value, so an odd count fails with an index error on the
     * last name.
     */
    private static void put(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // insertOrThrow turns a constraint failure in the seed data into an exception, failing the
        // test at once.
        db.insertOrThrow(table, null, values);
    }

    private static String row(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // The query has to match exactly one row, or the assertion fails before any column is
            // read.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined with "|", so a row ("a", "b") gives "a|b"; a null column
                // comes out as the text "null".
                sb.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            return sb.toString();
        } finally {
            cursor.close();
        }
    }
}
