/*
 * Creates the filters table and the filter conditions table if they are absent; a second run
 * leaves existing tables and rows untouched. A filter row holds a destination folder id and name,
 * an account, a from value and two flags. A condition is a name/value row keyed by a VARCHAR
 * filter_id.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From43To44")
public class From43To44 implements Migration {

    private static final Log LOG = Log.forClass(From43To44.class);

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // The UNIQUE pair of id and account adds nothing beyond the AUTOINCREMENT id, which is
        // already unique on its own.
        db.execSQL("CREATE TABLE IF NOT EXISTS `filters_table` (`_id` VARCHAR , `dest_folder` BIGINT , `dest_folder_name` VARCHAR , `account` VARCHAR , `from` VARCHAR , `is_enabled` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `mark_read` SMALLINT , UNIQUE (`id`, `account`) ) ");

        db.execSQL("CREATE TABLE IF NOT EXISTS `filter_conditions_table` (`value` VARCHAR , `filter_id` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR ) ");
    }
}
