/*
 * Lists configured mail services as icon rows plus one trailing slot that stands for OTHER. Each
 * service view carries its resource as its tag and a localized service name under the service_name
 * key, so click handlers and wrappers can identify it. The auth callback is only held here and
 * handed out through getAuthService to wrapping adapters.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.pelraro.auth.AuthResultCallback;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.resources.AppResources;

public class MailServiceAdapter extends BaseAdapter {

    /**
     * Indices 0 to size-1 are real services; index size is the synthetic OTHER slot.
     */
    private final List<EmailServiceResources.MailServiceResources> resources;
    private final AuthResultCallback authService;

    @Override
    public Object getItem(int position) {
        return getItemResource(position);
    }

    public MailServiceAdapter(List<EmailServiceResources.MailServiceResources> resources, AuthResultCallback authService) {
        this.resources = resources;
        this.authService = authService;
    }

    /**
     * The extra 1 counts the trailing OTHER slot.
     */
    @Override
    public int getCount() {
        return resources.size() + 1;
    }

    /**
     * Position size maps to OTHER, smaller positions index the list, and larger ones make get
     * throw IndexOutOfBoundsException.
     */
    public EmailServiceResources.MailServiceResources getItemResource(int position) {
        return (position == resources.size() ? EmailServiceResources.MailServiceResources.OTHER : resources.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Service rows are inflated fresh each time, without reusing convertView, and only row 0 gets
     * the first-item background. The trailing OTHER slot returns convertView unchanged, so it
     * builds no view of its own.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position != resources.size()) {
            view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.mail_service_item, parent, false);
            if(position == 0) view.setBackgroundResource(AppResources.drawable.mail_service_first_item_bg);
            ((ImageView) view).setImageResource(resources.get(position).getIconResId());
            view.setTag(resources.get(position));
            setServiceTag(resources.get(position), view);
        } else {
            view = convertView;
        }
        return view;
    }

    AuthResultCallback getAuthService() {
        return authService;
    }

    /**
     * Stores a localized display name under the service_name key; constants without their own case
     * fall to the default name.
     */
    private void setServiceTag(EmailServiceResources.MailServiceResources item, View view) {
        switch (item) {
            case MAILRU:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_mailru));
                break;
            case MYCOM:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_mycom));
                break;
            case GOOGLE:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_google));
                break;
            case OUTLOOK:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_outlook));
                break;
            case HOTMAIL:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_hotmail));
                break;
            case YAHOO:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_yahoo));
                break;
            case OTHER:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_other));
                break;
            default:
                view.setTag(AppResources.id.service_name, view.getContext().getString(AppResources.string.service_name_default));
                break;
        }
    }

}
