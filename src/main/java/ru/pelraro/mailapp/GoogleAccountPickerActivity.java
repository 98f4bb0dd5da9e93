/*
 * Lists the device's Google accounts and starts OAuth login through the AuthFragment tagged
 * "LOGIN_FRAGMENT". Login starts either with a chosen account name or, from the footer button,
 * with no name. The auth callbacks drive a progress dialog: it is shown when auth starts and
 * dismissed on error, on failure, on cancel and when the activity stops. Errors and failures also
 * show a toast and log an analytics event. The account list is read once in onCreate and handed to
 * a simple adapter that shows the names in upper case.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AuthFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseAuthActivity;
import ru.pelraro.registration.ui.CustomProgress;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "GoogleAccountPickerActivity")
public class GoogleAccountPickerActivity extends BaseAuthActivity implements AuthFragment.AuthListener {

    private static final Log LOG = Log.forClass(GoogleAccountPickerActivity.class);

    private AccountListAdapter accountAdapter;
    private CustomProgress progressDialog;
    /**
     * A snapshot taken in onCreate. Accounts added while this screen is open do not appear in the
     * list.
     */
    private Account[] accounts;

    @Override
    protected AuthDelegate createDelegate() {
        return createAuthDelegate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkCredentials();
        accounts = loadGoogleAccounts();
        setContentView(R.layout.google_account_picker_activity);
        initActionBar();
        setupBackground();
        final ListView listView = (ListView) findViewById(R.id.google_accounts_list);
        accountAdapter = new AccountListAdapter(this, accounts);
        // The footer is not selectable, so only account rows produce item clicks.
        listView.addFooterView(createFooterView(), null, false);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition resolves the position through the ListView, so any header or
                // footer offset is handled there.
                onAccountSelected((Account)listView.getItemAtPosition(position));
            }
        });
    }

    private void setupBackground() {
        final Drawable thumbnailDrawable = ThumbnailDrawable.getDefault(this);
        final ImageView background = (ImageView) findViewById(R.id.picture_background);
        background.setImageDrawable(thumbnailDrawable);
    }

    private View createFooterView() {
        final View footerView = LayoutInflater.from(this).inflate(R.layout.add_google_account_footer, null);
        footerView.findViewById(R.id.add_new_google_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAccountClick();
            }
        });
        return footerView;
    }

    private void onAccountSelected(Account item) {
        if (item != null) {
            final AccountManager am = AccountManager.get(this);
            // Accounts marked as deleted are refused with a generic error toast instead of
            // starting login.
            if (MailboxProfile.isAccountDeleted(am, item.name)) {
                Toast.makeText(this, R.string.mapp_err_auth_default, Toast.LENGTH_SHORT).show();
            } else {
                startOAuthLogin(item.name);
            }
        }
    }

    private void onAddAccountClick() {
        // Starts the same OAuth login, but without an account name.
        startOAuthLogin(null);
    }

    private void startOAuthLogin(String login) {
        // There is no null check here, so a fragment with this tag must already be attached when a
        // row or the footer is clicked.
        AuthFragment authFragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        authFragment.startAuth(login, null, Authenticator.Type.OAUTH);
    }

    private Account[] loadGoogleAccounts() {
        final AccountManager accountManager = AccountManager.get(this);
        return accountManager.getAccountsByType("com.google");
    }

    @Override
    public void onAuthSucceeded(String account, String password, Bundle oauthPassword) {
        super.onAuthSucceeded(account, password, oauthPassword);
    }

    /**
     * Protected so a subclass can supply another delegate; createDelegate returns whatever this
     * produces.
     */
    protected PhoneRegistrationDelegate createAuthDelegate() {
        return new PhoneRegistrationDelegate<>();
    }

    @Override
    public void onAuthError(String message) {
        dismissProgress();
        Flurry.logLoginServerError();
        // A null message falls back to the generic network error text.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthFailed() {
        dismissProgress();
        Toast.makeText(this, R.string.mapp_err_auth, Toast.LENGTH_LONG).show();
        Flurry.logLoginInvalidCredentials();
    }

    @Override
    public void onNeedSendMailServerSettings(boolean restore) {
    }

    @Override
    public void onSendMailServerSettingsSuccess() {
    }

    @Override
    public void onSendMailServerSettingsFail(int responseCode, String serverErrorMessage, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {
    }

    @Override
    public void onAuthStarted() {
        showProgress();
    }

    @Override
    public void onAuthCompleted() {
    }

    private void showProgress() {
        // A new dialog is created on each auth start. Its cancel listener does nothing.
        progressDialog = new CustomProgress(this);
        progressDialog.getTextView().setText(R.string.progress_auth);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        progressDialog.show();
    }

    @Override
    public void onAuthCancelled() {
        dismissProgress();
    }

    @Override
    public void dismissProgress() {
        // Only a dialog that is still showing is dismissed and its reference cleared. Calling this
        // repeatedly or with no dialog does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStop() {
        // Dismissing before stopping keeps the dialog from outliving the visible activity.
        dismissProgress();
        super.onStop();
    }

    private static class AccountListAdapter extends BaseAdapter {

        private final Account[] accounts;
        private final LayoutInflater inflater;

        public AccountListAdapter(Context context, Account[] accounts) {
            this.accounts = accounts;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null array is treated as an empty list.
            return accounts == null ? 0 : accounts.length;
        }

        @Override
        public Object getItem(int position) {
            return accounts[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                // Row views are inflated only when there is no recycled view to reuse.
                itemView = inflater.inflate(R.layout.google_accounts_list_item, parent, false);
            }
            final TextView text = (TextView) itemView.findViewById(R.id.google_account_name);
            text.setText(accounts[position].name.toUpperCase());
            return itemView;
        }
    }
}
