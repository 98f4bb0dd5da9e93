/*
 * Lists suggested people, each row showing an avatar, the display name and the email address of a
 * FilterData entry. A null list reads as empty in getCount and getItem. setContacts replaces the
 * list without notifying observers, so callers must call notifyDataSetChanged for the list to
 * redraw.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.FilterData;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class SuggestPersonAdapter extends BaseAdapter {
    private final Context context;
    private List<FilterData> contacts;

    public SuggestPersonAdapter(Context context, List<FilterData> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return contacts != null ? contacts.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the entry's hash code, so equal entries give equal ids.
        return contacts.get(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MailImageLoader imageLoader = ((MailApplication)context.getApplicationContext()).getImageLoader();
        FilterData filterData = contacts.get(i);
        // A fresh row is inflated on every call; the recycled view argument is not used.
        View resultView = LayoutInflater.from(context).inflate(R.layout.suggest_person, null);

        TextView contact_name = (TextView) resultView.findViewById(R.id.contact_name);
        TextView contact_email = (TextView) resultView.findViewById(R.id.contact_email);
        // The size comes from an integer resource, not a dimension, so no density scaling is
        // applied here.
        int desiredAvatarSize = context.getResources().getInteger(R.integer.avatar_size);

        imageLoader.displayAvatarForAccount(((ImageView) resultView.findViewById(R.id.contact_avatar)),
                filterData.getEmailAddress(), filterData.getDisplayName(), desiredAvatarSize, context);

        contact_name.setText(filterData.getDisplayName());
        contact_email.setText(filterData.getEmailAddress());

        // The name row is hidden when the display name is null or empty; the email is always
        // shown.
        contact_name.setVisibility(TextUtils.isEmpty(filterData.getDisplayName()) ? View.GONE : View.VISIBLE);

        return resultView;
    }

    public void setContacts(List<FilterData> contacts) {
        this.contacts = contacts;
    }
}
