/*
 * Copies a customised subscript to a per-account key and trims every folder of every account to
 * its newest 60 messages. It then removes message contents and attachments whose message no longer
 * exists, adds a snippet column to mail_message and rebuilds mail_message_content. Logins come
 * from getAllAccounts and folder ids from getAllFolders. The folder trim must run before
 * truncateMessagesContent so the orphan cleanup sees the trimmed message set. The content rebuild
 * runs last, after its rows are pruned.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.SubscriptPreference;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From41To43")
public class From41To43 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.forClass(From41To43.class);

    public From41To43(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When "subscript" is unset, the default string is returned, so the equality check below
        // skips the per-account copy.
        final String subScript = prefs.getString("subscript", getContext().getString(R.string.default_subscript));
        // Read once and reused for both the subscript copy and the per-folder trim.
        final List<String> accs = getAllAccounts(db);
        // if user had changed the default subscript we must update it in the all accounts distinctly
        if (!subScript.equals(getContext().getString(R.string.default_subscript))) {
            setSubscriptForAllAccounts(subScript, getContext(), accs);
        }

        for (String acc :  accs) {
            final List<Long> folders = getAllFolders(acc, db);
            for (long folder : folders) {
                truncateFolder(acc, folder, db);
            }
        }

        // Must follow the folder trim; run earlier, it would keep the contents of the messages
        // deleted just above.
        truncateMessagesContent(db);

        // add snippet column and rebuild the message content table
        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
        alterTableMessageContent(db);
    }

    /**
     * Rebuilds mail_message_content by copy, drop and rename, with `id` as primary key. Only the
     * listed columns carry over, so old columns such as let_body_re_plain and let_body_fwd_plain
     * are gone afterwards.
     */
    private void alterTableMessageContent(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content_new` (`to_list` VARCHAR , `copy` VARCHAR , `to` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `is_unreaded` SMALLINT , `id` INTEGER , `hasHtml` INTEGER , PRIMARY KEY (`id`) );");
        // The to and from columns are quoted because both are SQL keywords. The select list must
        // stay in the same order as the insert list, since values are matched by position.
        db.execSQL("INSERT INTO mail_message_content_new (to_list, copy, 'to', 'from', from_full, subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml) SELECT to_list, copy, `to`, `from`, from_full, subject_re, subject_fwd, subject, let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml FROM mail_message_content;");
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_new RENAME TO mail_message_content;");
    }

    /**
     * Joins the remaining message ids into one comma list, then deletes content and attachment
     * rows whose id is not in it. For example, ids 5, 7 and 9 give "5,7,9". If mail_message is
     * empty, both deletes are skipped and nothing is removed.
     */
    private void truncateMessagesContent(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();
        final List<String> ids = getAllMessageIds(db);
        if (ids.size() > 0) {
            sb.append(ids.get(0));
            for (int i = 1; i < ids.size(); i++) {
                sb.append(",").append(ids.get(i));
            }
            // The list goes into the statement directly and holds only values read from
            // mail_message.id.
            db.execSQL("DELETE FROM mail_message_content WHERE id NOT IN ( " + sb.toString() + ");");
            db.execSQL("DELETE FROM mais_attachments WHERE mMessageContent_id NOT IN ( " + sb.toString() + ");");
        }
    }

    private List<String> getAllMessageIds(SQLiteDatabase db) {
        final List<String> res = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.query("mail_message", null, null, null, null, null, "id");
            if (cursor.moveToFirst()) {
                do {
                    res.add(cursor.getString(cursor.getColumnIndex("id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Deletes the folder's messages whose _id is not among the 60 highest for that account and
     * folder. A folder of 100 messages loses the 40 with the lowest _id; one with 60 or fewer is
     * unchanged. The account is bound twice, once for the outer delete and once for the subquery,
     * while the folder id is concatenated as a number.
     */
    private void truncateFolder(String acc, long folder, SQLiteDatabase db) {
        // keep only the newest 60 messages of the folder
        db.execSQL("DELETE FROM mail_message"
        + " WHERE account = ? AND mFolder = " + folder
        + " AND _id NOT IN ("
                + " SELECT _id FROM mail_message"
                + " WHERE account = ? AND mFolder = " + folder
                + " ORDER BY _id DESC LIMIT 60 );", new Object[]{acc, acc});
    }

    /**
     * Returns the _id of each folder row whose account equals acc, in _id order. An account with
     * no folders gives an empty list, which skips the trim for it.
     */
    private List<Long> getAllFolders(String acc, SQLiteDatabase db) {
        final List<Long> res = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = db.query("folder", new String[]{"_id"}, "account = ?", new String[]{acc}, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    res.add(cursor.getLong(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Reads the _id of every accounts row, in _id order, as the list of logins. It is static and
     * package-visible, so From41To42 reuses it without an instance.
     */
    static List<String> getAllAccounts(SQLiteDatabase db) {
        final List<String> res = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    res.add(cursor.getString(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Writes the same subscript under a key built from each login by
     * SubscriptPreference.buildPrefKey; with no logins nothing is written.
     */
    private void setSubscriptForAllAccounts(String subScript, Context context, List<String> logins) {
        // The logins come from the accounts table, as the data manager has no accounts loaded
        // while the database upgrades.
        for (String login : logins) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            prefs.edit().putString(SubscriptPreference.buildPrefKey(login), subScript).commit();
        }
    }
}
