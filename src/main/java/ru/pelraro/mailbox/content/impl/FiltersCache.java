/*
 * Filter cache that adds resource notifications to the base cache and lists the filters of one
 * account. Puts report a change, while removes and clears report an invalidation, each against the
 * filter content URI.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;

public class FiltersCache extends SimpleCacheImpl<Filter, Integer> {
    private String mAccountName;

    public FiltersCache(MailboxContext context, ResourceObservable observable) {
        super(context, observable);
    }

    public void setAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    @Override
    public void put(Integer id, Filter object) {
        super.put(id, object);
        // The URI is computed inside getUri, so the profile login is read when getUri is called,
        // not when put runs.
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFilterContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void remove(Integer id) {
        super.remove(id);
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFilterContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                // Clear invalidates the filter URI without a login, unlike put and remove.
                return UriMapper.getFilterContentUri();
            }
        });
    }

    /**
     * A null account name set through setAccountName lists the filters of every account.
     */
    List<Filter> getAll() {
        return getElements(new FilterSelector(getContext(), mAccountName));
    }

    private static final class FilterSelector implements SelectCondition<Filter> {
        final MailboxContext mContext;
        private final String mAccountName;

        public FilterSelector(MailboxContext context, String accountName) {
            this.mContext = context;
            this.mAccountName = accountName;
        }

        @Override
        public boolean suits(Filter element) {
            // No filter suits while the context has no profile; otherwise the account name match
            // ignores case.
            return mContext.getProfile() != null && (mAccountName == null || element.getAccountName().equalsIgnoreCase(mAccountName));
        }
    }
}
