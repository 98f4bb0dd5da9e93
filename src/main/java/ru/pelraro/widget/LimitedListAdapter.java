/*
 * Caps how many mail-service rows a MailServiceAdapter shows and replaces the last visible row
 * with an "other service" item. Each row gets a click listener that reads the row's tag and
 * reports the service and position to the wrapped adapter's auth callback.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.resources.AppResources;

public class LimitedListAdapter extends AccountListAdapter {

    /**
     * Zero turns the cap off; setLimit changes it after construction.
     */
    private int limit;
    private final int maxCount;

    public LimitedListAdapter(ListAdapter listAdapter, int limit, int maxCount) {
        super(listAdapter);
        this.limit = limit;
        this.maxCount = maxCount;
    }

    /**
     * With wrapped count n: if limit is zero or n is below limit, returns n. Otherwise it returns
     * limit when limit is at least maxCount, else min(n, maxCount). For example, n=7, limit=3,
     * maxCount=5 gives 5.
     */
    @Override
    public int getCount() {
        return (getWrappedAdapter().getCount() >= limit && limit != 0 ? (limit >= maxCount ? limit : getWrappedAdapter().getCount() >= maxCount ? maxCount : getWrappedAdapter().getCount() ) : getWrappedAdapter().getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The last visible slot always shows the "other" item, whatever the wrapped adapter holds
        // at that position, and is tagged OTHER so clicks report it.
        if (position == getCount() - 1) {
            view  = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.mail_service_other_item, parent, false);
            ((TextView) view).setText(AppResources.string.other_mail_service);
            view.setTag(EmailServiceResources.MailServiceResources.OTHER);
            view.setTag(AppResources.id.service_name, parent.getContext().getString(AppResources.string.service_name_other));
        } else {
            view = getWrappedAdapter().getView(position, convertView, parent);
        }
        view.setOnClickListener(new ItemClickListener(position));
        return view;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private class ItemClickListener implements View.OnClickListener {
        private final int position;

            public ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // Relies on every row view carrying a MailServiceResources as its plain tag, set
                // here or by the wrapped adapter.
                EmailServiceResources.MailServiceResources resource = (EmailServiceResources.MailServiceResources) view.getTag();
                getAuthService().onMailServiceSelected(resource, getPosition());
            }

        private int getPosition() {
                return position;
            }
        }
}
