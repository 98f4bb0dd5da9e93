/*
 * ORMLite-mapped row holding one name/value condition of a Filter, linked through the filter_id
 * foreign key and keyed by a generated int id. The Identifier and RawId accessors all read and
 * write the same rowId field, so generated id and plain id are one value.
 */
package ru.pelraro.mailbox;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = "filter_conditions_table")
public class FilterCondition implements Serializable, Identifier, RawId {

    public static final Uri ACCOUNT_URI = Uri.parse("content://com.my.mailbox.content/account");

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "value")
    private String value;

    @DatabaseField(columnName = "id", generatedId = true)
    private int rowId;

    @DatabaseField(foreign = true, columnName = "filter_id")
    private Filter filter;

    @Override
    public Object getGeneratedId() {
        return getGeneratedRowId();
    }

    @Override
    public Object getId() {
        return getRowId();
    }

    @Override
    public void setGeneratedId(Object id) {
        // The cast means any id that is not an Integer fails with ClassCastException; the same
        // holds for setId.
        setGeneratedRowId((Integer) id);
    }

    @Override
    public void setId(Object id) {
        setRowId((Integer) id);
    }

    /**
     * ORMLite needs a no-argument constructor to create rows it reads from the table.
     */
    public FilterCondition() {

    }

    public FilterCondition(String name, String value, Filter filter) {
        this.name = name;
        this.value = value;
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Integer getRowId() {
        return rowId;
    }

    public void setRowId(Integer value) {
        rowId = value;
    }

    public Integer getGeneratedRowId() {
        return rowId;
    }

    public void setGeneratedRowId(Integer id) {
        rowId = id;
    }


    /**
     * Exact, case-sensitive comparison, so a name such as "From" does not match.
     */
    public boolean isFromField() {
        return getName().equals("from");
    }
}
