/*
 * Maps one phone number of a contact to the contact_phone table through ORMLite annotations; each
 * row stores the owning contact's id, a numeric type and the number text. ContactsProvider builds
 * its phone SQL from the table and column-name constants declared here.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = Phone.TABLE_NAME)
public class Phone implements Serializable {
    private static final long serialVersionUID = -3622411584336898623L;

    public static final String TABLE_NAME = "contact_phone";

    public static final String COL_NAME_CONTACT = "contact";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_PHONE_NUMBER = "phone_number";

    public static final String URI_PART = "contact_phones";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact_phone";

    /**
     * Generated by the database on insert; the provider rejects ContentValues that set _id.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long mId;

    /**
     * Stored as the referenced contact's id in the contact column; when read back, ORMLite fills
     * only the id of this object unless it is refreshed.
     */
    @DatabaseField(columnName = COL_NAME_CONTACT, foreign = true)
    private Contact mContact;

    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.INTEGER)
    private int mType;

    @DatabaseField(columnName = COL_NAME_PHONE_NUMBER)
    private String mPhoneNumber;

    /**
     * No-argument constructor that ORMLite uses to create rows it reads.
     */
    public Phone() {
    }

    public Phone(Contact contact, int type, String number) {
        mContact = contact;
        mType = type;
        mPhoneNumber = number;
    }

    public Contact getContact() {
        return mContact;
    }

    public int getType() {
        return mType;
    }

    public String getPhoneNumber() {

        return mPhoneNumber;
    }
}
