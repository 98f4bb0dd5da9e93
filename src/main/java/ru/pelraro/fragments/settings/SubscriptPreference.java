/*
 * Preference that edits a per-account text, shown as the summary, or as not set when empty. The
 * value comes from the default shared preferences under the preference key, falling back to a text
 * built from the account's type and names in AccountManager. summaryView is captured in
 * onCreateView and recolored in onBindView, dimmed when the text is empty.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.Flurry;

public class SubscriptPreference extends EditTextPreference {

    private String accountLogin;

    private TextView summaryView;

    public SubscriptPreference(Context context, String accountLogin) {
        super(context);
        this.accountLogin = accountLogin;
        setLayoutResource(R.layout.subscript_preference);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        summaryView = (TextView) v.findViewById(android.R.id.summary);
        return v;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Recolors on every bind because the stored text may have changed since the view was
        // created.
        updateSummaryColor();
    }

    private void updateSummaryColor() {
        // Empty only when an empty string is stored under the key, because an absent key falls
        // back to getAccountSubscript.
        if (TextUtils.isEmpty(getSubscript())) {
            summaryView.setTextColor(getContext().getResources().getColor(R.color.text_primary_inverse_disabled));
        } else {
            summaryView.setTextColor(getContext().getResources().getColor(R.color.text_primary_inverse));
        }
    }

    @Override
    public CharSequence getSummary() {
        return TextUtils.isEmpty(getSubscript()) ? getContext().getResources().getString(R.string.not_set) : getSubscript();
    }

    @Override
    public String getSubscript() {
        // The fallback is computed on every call, even when a stored value exists.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), getAccountSubscript(getContext(), accountLogin));
    }

    public static String getDefaultSubscript(Context context) {
        return context.getResources().getString(R.string.default_subscript);
    }

    public static String getAccountSubscript(Context context, String login) {
        String textMark = context.getResources().getString(R.string.default_subscript);
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(login, "com.my.mail");
        String accountType = manager.getUserData(account, "type");

        // Without a type, the default text is kept and the missing data is logged; a type that is
        // not an Authenticator.Type name makes valueOf throw IllegalArgumentException.
        if (TextUtils.isEmpty(accountType)) {
            Flurry.logDefaultSubscriptError(account);
        } else if (Authenticator.Type.SMS == Authenticator.Type.valueOf(accountType)) {
            // SMS accounts get a text formatted with first name, last name and login; the names
            // may be null.
            textMark = context.getResources().getString(R.string.mycom_default_subscript,
                    getFirstName(context, login),
                    getLastName(context, login),
                    login);
        }
        return textMark;
    }

    private static String getLastName(Context context, String accountLogin) {
        Account account = new Account(accountLogin, "com.my.mail");
        AccountManager manager = AccountManager.get(context);
        return manager.getUserData(account, "account_key_last_name");
    }

    private static String getFirstName(Context context, String accountLogin) {
        Account account = new Account(accountLogin, "com.my.mail");
        AccountManager manager = AccountManager.get(context);
        return manager.getUserData(account, "account_key_first_name");
    }


    @Override
    public void setText(String text) {
        super.setText(text);
        // notifyChanged makes the preference rebind, so the summary and its color follow the new
        // text.
        notifyChanged();
    }

    /**
     * For example, buildPrefKey("user") gives "subscript-prefix-user".
     */
    public static String buildPrefKey(String accountName) {
        return "subscript-prefix-" + accountName;
    }

}
