/*
 * Persisted mail filter for one account, mapped by ORMLite to filters_table and reachable through
 * content URIs under the account path. A filter names a destination folder by id with a stored
 * fallback name, a mark-read flag, an enabled flag, a user ordering index and an eagerly loaded
 * collection of conditions. equals, hashCode and compareTo go by the string filter id, while the
 * integer id is a database-generated key; UserComparator orders by the ordering index instead.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements BaseColumns, Serializable, Comparable<Filter>, Identifier<String>, RawId<Integer> {

    private static final long serialVersionUID = 660500031944774455L;

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of filters.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.my.mailbox.content.filters_table";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single filter.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.my.mailbox.content.filters_table";

    /**
     * Base URI for per-account content; getContentUri appends the account name and the filters
     * path to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    private static final String COL_NAME_DEST_FOLDER = "dest_folder";
    private static final String COL_NAME_DEST_FOLDER_NAME = "dest_folder_name";
    private static final String COL_NAME_FROM_LIST = "from";
    private static final String COL_NAME_IS_ENABLED = "is_enabled";
    private static final String COL_NAME_MARK_READ = "mark_read";
    private static final String COL_NAME_ORDER_INDEX = "order_index";
    public static final String COL_NAME_ACCOUNT = "account";

    public static final String TABLE_NAME = "filters_table";

    public static final String CONTENT_URI_PATH = "filters";

    @DatabaseField(columnName = COL_NAME_ORDER_INDEX)
    private int orderIndex;

    /**
     * Row key assigned by the database on insert and exposed through getGeneratedId.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int _id;

    /**
     * Together with the account column this forms a unique combination, so the same filter id may
     * recur only under different accounts.
     */
    @DatabaseField(uniqueCombo = true, columnName = _ID)
    private String mFilterId;

    @DatabaseField(uniqueCombo = true, columnName = COL_NAME_ACCOUNT)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_DEST_FOLDER)
    private Long mDestFolder;

    @DatabaseField(columnName = COL_NAME_DEST_FOLDER_NAME)
    private String mDestFolderName;

    @DatabaseField(columnName = COL_NAME_MARK_READ)
    private boolean mMarkRead;

    @DatabaseField(columnName = COL_NAME_IS_ENABLED)
    private boolean mEnabled;

    /**
     * Loaded eagerly with each filter; the empty default means a new filter starts with no
     * conditions rather than null.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_FROM_LIST)
    private Collection<FilterCondition> mConditions = new ArrayList<>();

    public Filter() { }

    public Filter(String accountName, String id, Long destFolderId, String destFolderName, boolean isMarkRead, boolean enable) {
        mAccountName = accountName;
        mFilterId = id;
        mDestFolder = destFolderId;
        mMarkRead = isMarkRead;
        mEnabled = enable;
        mDestFolderName = destFolderName;
    }


    public Collection<FilterCondition> getFrom() {
        return mConditions;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getDestFolderName() {
        return mDestFolderName;
    }

    @Override
    public String getId() {
        return mFilterId;
    }

    @Override
    public void setId(String id) {
        mFilterId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Integer id) {
        _id = id;
    }

    public static Uri getContentUri(String accountName) {
        return Uri.withAppendedPath(CONTENT_URI,  accountName  + "/" + CONTENT_URI_PATH);
    }


    @Override
    public int compareTo(Filter another) {
        return getId().compareTo(another.getId());
    }

    public long getDestFolder() {
        return mDestFolder;
    }

    public boolean isMarkRead() {
        return mMarkRead;
    }

    public void setConditions(ArrayList<FilterCondition>  conditions) {
        mConditions = conditions;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    /**
     * Returns the primitive index boxed, so the result is never null.
     */
    public Integer getOrderIndex() {
        return orderIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Filter)) return false;

        Filter filter = (Filter) o;

        // Two filters with null ids are equal; otherwise the ids must match, and the account name
        // is not compared.
        if (mFilterId != null ? !mFilterId.equals(filter.mFilterId) : filter.mFilterId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mFilterId != null ? mFilterId.hashCode() : 0;
    }

    public String getDestFolderName(Context context) {
        // The current name from the folder table wins; the name stored on the filter is used only
        // when that lookup returns null.
        String folderName = MailBoxFolder.getName(context, getDestFolder());
        if(folderName == null) {
            return getDestFolderName();
        }
        return folderName;
    }

    public static class UserComparator implements Serializable,Comparator<Filter> {
        @Override
        public int compare(Filter first, Filter second) {
            // Ascending by order index; filters whose index was never set all have 0 and compare
            // equal.
            return first.getOrderIndex().compareTo(second.getOrderIndex());
        }
    }

}
