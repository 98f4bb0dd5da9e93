/*
 * Content provider for the mail database, built on OrmContentProvider with a SqliteHelper as its
 * ORM helper. A static UriMatcher maps per-account paths for folders, mails, mail bodies,
 * attachments and collectors to integer codes, and getType turns some of those codes into MIME
 * types. The static getters give other code ORMLite DAOs for each stored entity, using the
 * database helper that getDataBaseHelper returns for the given context and AUTHORITY.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.NewMailPush;

@Log.LogConfig(level = Log.Level.I, tag = "MailContentProvider")
public class MailContentProvider extends OrmContentProvider {
	
    private static final Log LOG = Log.forClass(MailContentProvider.class);
	
    /**
     * Same authority as Filter.CONTENT_URI, and the key the DAO getters pass when fetching the
     * database helper.
     */
    public static final String AUTHORITY = "com.my.mailbox.content";

    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int COLLECTORS = 8;
    
    /**
     * The 0 is the code of the root URI; a URI matching no pattern yields UriMatcher.NO_MATCH and
     * falls to the default branch of getType.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);
    
    static {
        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
    }
    
    @Override
    public boolean onCreate() {
        return super.onCreate();
    }
    
    @Override
    protected OrmLiteSqliteOpenHelper initHelper() {
        // Supplies the ORM helper, a new SqliteHelper bound to the provider's context.
        return new SqliteHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Types are returned for the folder, mail list, single mail and body codes; every other
        // code, including a failed match, ends in the IllegalArgumentException.
        switch (sUriMatcher.match(uri)) {
            case FOLDERS:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder";
            case MAILS:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
            case MAILS_ALL:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
            case MAIL_ID:
                return "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";
            case MAIL_BODY_ID:
                return "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message_content";
            default:
                throw new IllegalArgumentException("Unkniwn uri " + uri);
        }
    }
    
    /**
     * Each DAO getter follows this pattern: on SQLException the stack trace is printed and null is
     * returned, so callers must handle a null DAO.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        Dao<MailBoxFolder, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailBoxFolder.class);            
        } catch (SQLException e) {            
            e.printStackTrace();
        }        
        return dao;
    }
    
    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        Dao<MailMessage, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailMessage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }
    
    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        Dao<MailMessageContent, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailMessageContent.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }
    
    /**
     * Attachments are keyed by a String id, whereas the link and cloud attachment DAOs use Integer
     * keys.
     */
    public static Dao<Attach, String> getAttachDao(Context context) {
        Dao<Attach, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Attach.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
        Dao<AttachLink, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(AttachLink.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
        Dao<AttachCloud, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(AttachCloud.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Account profiles are keyed by String, as are sessions below.
     */
    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        Dao<MailboxProfile, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(MailboxProfile.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static Dao<Session, String> getSessionDao(Context context) {
        Dao<Session, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Session.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;

    }

    /**
     * The Integer key type matches the generated id of Filter, not its string filter id.
     */
    public static Dao<Filter, Integer> getFilterDao(Context context) {
        Dao<Filter, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(Filter.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Serves the condition rows that Filter loads as its eager foreign collection.
     */
    public static Dao<FilterCondition, Integer> getFilterConditionsDao(
            Context context) {
        Dao<FilterCondition, Integer> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(FilterCondition.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * New-mail push notifications, stored as NewMailPush rows keyed by String.
     */
    public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
        Dao<NewMailPush, String> dao = null;
        try {
            dao = getDataBaseHelper(context, AUTHORITY).getDao(NewMailPush.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Phone contact entries keyed by String, returning null on SQLException like the other
     * getters.
     */
    public static Dao<Phone, String> getPhonesDao(Context context) {
        Dao<Phone, String> phoneDao = null;
        try {
            phoneDao = getDataBaseHelper(context, AUTHORITY).getDao(Phone.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return phoneDao;
    }
}
