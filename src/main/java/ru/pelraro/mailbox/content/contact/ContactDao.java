/*
 * Plain ORMLite DAO for Contact rows keyed by a Long id. Contact's table annotation names it as
 * its daoClass. All three constructors only forward to BaseDaoImpl, so every query, insert and
 * update comes from the base class.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import ru.pelraro.util.log.Log;

@SuppressWarnings("unused")
@Log.LogConfig(level = Log.Level.V, tag = "ContactDao")
public class ContactDao extends BaseDaoImpl<Contact, Long> {
    private final Log LOG = Log.forClass(ContactDao.class);

    public ContactDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Contact> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ContactDao(ConnectionSource connectionSource, Class<Contact> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public ContactDao(Class<Contact> dataClass) throws SQLException {
        super(dataClass);
    }

}
