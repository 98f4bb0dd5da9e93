/*
 * Concrete ad service for the mail app. It takes its database from MailApplication and throttles
 * section downloads with a timestamp kept in default shared preferences. It builds the ad request
 * URL from a configurable slot id plus the names of the mail accounts. BaseAdmanService calls
 * needsLoading before a download and saveLoadingTime after a successful one, so both methods share
 * the "adman_loading_time_key" preference.
 */
package ru.pelraro.adman;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.MailApplication;
import ru.pelraro.adman.database.AdmanDataBase;
import ru.pelraro.adman.entities.Section;

public class AdmanService extends BaseAdmanService {

    public static List<Section> getSections(Context context) {
        // This cast works only when the application object is a MailApplication; any other type
        // throws ClassCastException.
        return ((MailApplication) context.getApplicationContext()).getAdmanDataBaseHelper().getSections();
    }

    @Override
    protected AdmanDataBase getDataBase() {
        return ((MailApplication) getApplicationContext()).getAdmanDataBaseHelper();
    }

    @Override
    protected boolean needsLoading() {
        // A missing key reads as 0, so the interval equals the whole current epoch time and the
        // first check passes the hour limit.
        long adManLoadingTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("adman_loading_time_key", 0);
        long interval = System.currentTimeMillis() - adManLoadingTime;
        // Reload at most once an hour
        return interval > 3600000L &&
                getResources().getBoolean(R.bool.adman_enable);
    }

    @Override
    protected void saveLoadingTime() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("adman_loading_time_key",
                System.currentTimeMillis()).commit();
    }

    @Override
    protected Uri.Builder createAdUrlBuilder() {
        // The base scheme and host come from an AttachPreviewCache built with the "adman" key and
        // the default scheme and host resources.
        final Uri.Builder builder = new AttachPreviewCache(this, "adman", R.string.adman_default_scheme, R.string.adman_default_host).createUriBuilder();
        // For a slot id of 123 this appends the path /mobile/123.
        builder.appendPath("mobile").appendPath(getSlotId());
        builder.appendQueryParameter("email", getAccountEmails());
        return builder;
    }

    private String getAccountEmails() {
        final StringBuilder stringBuilder = new StringBuilder();
        final Account[] accountsByType = AccountManager.get(this).getAccountsByType("com.my.mail");
        // Account names of type "com.my.mail" are joined with commas and no leading separator;
        // accounts a and b give "a,b", and no accounts give an empty string.
        for (int i = 0; i < accountsByType.length; i++) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(accountsByType[i].name);
        }
        return stringBuilder.toString();
    }

    @Override
    protected String getSlotId() {
        // The slot id stored in preferences wins; otherwise the adman_default_slot resource is
        // used.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                "adman_slot_key", AdmanService.this.getString(R.string.adman_default_slot));
    }
}
