/*
 * Looks up one Filter row by account and id through AsyncDbHandler's custom-request mechanism and
 * hands the result to a listener. loadFilter queues the query under request code 100, and
 * onCustomRequestComplete dispatches on that same code. A found filter goes to the listener if it
 * is still reachable; otherwise a toast is shown.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;

public class FilterLoader extends AsyncDbHandler {

    private final Context context;
    /**
     * Held weakly, so the loader does not keep the listener alive; if it has been collected, a
     * loaded filter is dropped without notice.
     */
    private final WeakReference<FilterLoadListener> listener;

    public FilterLoader(Context context, FilterLoadListener listener) {
        this.context = context;
        this.listener = new WeakReference<FilterLoadListener>(listener);
    }

    public interface FilterLoadListener {

        void onFilterLoaded(Filter filter);

    }

    public void loadFilter(final String filterId, final String account) {
        // The 100 passed below is the request code that onCustomRequestComplete switches on, so
        // the two values must stay equal.
        startCustomRequest(MailContentProvider.getFilterDao(context), new CustomRequest<Filter, Integer>() {
            @Override
            public CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) {
                try {
                    QueryBuilder<Filter, Integer> queryBuilder = dao.queryBuilder();
                    // Both the account and the id must match; if several rows match, only the
                    // first is used.
                    queryBuilder.where().eq("account", account).and().eq("_id", filterId);
                    List<Filter> filters = queryBuilder.query();
                    if (filters != null && filters.size() > 0) {
                        return new CommonResponse<Filter, Integer>(filters.get(0));
                    }
                } catch (SQLException e) {
                    // A database error falls through to the null return, so the user sees the same
                    // toast as for a missing filter.
                    e.printStackTrace();
                }
                // A null response is passed on to onCustomRequestComplete, which treats it as no
                // filter.
                return null;
            }
        }, 100, null);
    }

    @Override
    protected void onCustomRequestComplete(int requestCode, Object cookie, CommonResponse<?, ?> response) {
        switch (requestCode) {
            case 100:
                // A null response and a response holding no object are both treated as a missing
                // filter.
                Filter filter = response != null ? (Filter) response.getObj() : null;
                if (filter != null) {
                    FilterLoadListener listener = this.listener.get();
                    if (listener != null) {
                        listener.onFilterLoaded(filter);
                    }
                } else {
                    // The toast uses the strongly held context, so it appears whether or not the
                    // listener is still alive.
                    Toast.makeText(context, context.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
