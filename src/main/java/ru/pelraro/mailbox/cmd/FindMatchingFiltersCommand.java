/*
 * On the database pool, loads every filter of the account and returns the names from the filter
 * parameters that equal the value of a from-field condition in one of those filters. The filter
 * whose id equals excludeFilterId is ignored. The names are wrapped in a FindResult.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
class FindMatchingFiltersCommand extends AbstractCommand {

    private final Context context;

    public FindMatchingFiltersCommand(Context context, FindParams params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute() {
        return findMatchingSenders();
    }

    protected FindResult findMatchingSenders() {
        final AsyncDbHandler asyncDbHandler = new AsyncDbHandler();
        final Dao filterDao = MailContentProvider.getFilterDao(context);
        final QueryBuilder builder = filterDao.queryBuilder();
        List<Filter> filters;
        final List<String> senders = new ArrayList<String>();
        try {
            builder.where().eq("account", ((FindParams) getParams()).account);
            filters = asyncDbHandler.queryBlocking(filterDao, builder);
            // The output keeps the order of getNames. The inner loop stops at the first matching
            // filter, so a name is added once for each time it appears in getNames.
            for (final String name : ((FindParams) getParams()).filterParameters.getNames()) {
                for (Filter filter : filters) {
                    if (matchesFilter(name, filter)) {
                        senders.add(name);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new FindResult(senders);
    }

    /**
     * The comparison is exact, using String.equals. For example, sender "a" matches a filter with
     * a from-field condition valued "a" unless that filter's id equals excludeFilterId; in that
     * case every condition of the filter fails and the method returns false.
     */
    private boolean matchesFilter(String sender, Filter filter) {
        boolean result = false;
        for (FilterCondition condition : filter.getFrom()) {
            if (condition.isFromField() && sender.equals(condition.getValue())) {
                if (((FindParams) getParams()).excludeFilterId == null
                        || !((FindParams) getParams()).excludeFilterId.equals(filter.getId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static class FindParams {
        private final FilterParameters filterParameters;
        private final String account;
        private final String excludeFilterId;

        public FindParams(String account, FilterParameters filterParameters, String excludeFilterId) {
            this.filterParameters = filterParameters;
            this.account = account;
            this.excludeFilterId = excludeFilterId;
        }
    }

    public static class FindResult {
        private final List<String> senders;

        public FindResult(List<String> senders) {
            this.senders = senders;
        }

        public List<String> getSenders() {
            return senders;
        }
    }
}
