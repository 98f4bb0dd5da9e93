/*
 * Lets the user pick a mail account for the operation named by the launching intent's action:
 * folder settings, filters, account deletion or phone change. It then starts the matching activity
 * with the login in the "account_login" extra. A VisibilityController read from an extra decides
 * which accounts qualify. ALL accepts any authorized account with a non-empty type, and SMS
 * accepts only SMS-type accounts. With no accounts the activity just finishes. With exactly one
 * qualifying account it launches directly without showing a list. In every other case it shows a
 * list with a footer text.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AccountChooserAdapter;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.AnalyticActivity;

public class ChooseAccountActivity extends AnalyticActivity implements AdapterView.OnItemClickListener {

	private AccountChooserAdapter accountAdapter;
	private VisibilityController visibilityController;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            throw new IllegalArgumentException("Should specify Action");
        }
        // This must run before the adapter is built, because the adapter is given the controller.
        readVisibilityController();
		accountAdapter = new AccountChooserAdapter(this, visibilityController);
        final List<MailboxProfile> accounts = ((MailApplication) getApplicationContext()).getDataManager().getAccounts();
        // An empty account list closes the activity without showing any UI.
        if (accounts.isEmpty()) {
            finish();
        } else if (accounts.size() == 1) {
            MailboxProfile profile = accounts.get(0);
            AccountManager am = AccountManager.get(this);
            // If the only account fails the visibility check, the chooser is shown instead of
            // launching, so no action is started for it.
            if (visibilityController.checkAccount(am, profile.getLogin())) {
                startAccountAction(accounts.get(0));
                // The activity finishes after launching, so going back from the target screen does
                // not return here.
                finish();
            } else {
                showAccountChooser();
            }
        } else {
            showAccountChooser();
        }
        applyOrientationSetting();
	}

    @Override
    public void onDestroy() {
        // The adapter is always created in onCreate, so it is never null here.
        accountAdapter.unregisterObserver();
        super.onDestroy();
    }

    private void readVisibilityController() {
        final String param = getIntent().getStringExtra(getString(R.string.extra_visibility_controller));
        // A missing or empty extra falls back to ALL. Any other value must be an exact enum name,
        // or valueOf throws IllegalArgumentException.
        if (TextUtils.isEmpty(param)) {
            visibilityController = VisibilityController.ALL;
        } else {
            visibilityController = VisibilityController.valueOf(param);
        }
    }

    private void showAccountChooser() {
        setContentView(R.layout.account_chooser);

        ListView listView = (ListView) findViewById(R.id.listView);
        int deviderPadding = getResources().getDimensionPixelSize(R.dimen.account_chooser_footer_margin);
        // The footer is passed as not selectable, so clicks never reach onItemClick for it. Under
        // ALL its text is empty because ALL has no title resource.
        listView.addFooterView(createFooterView(this, visibilityController.getHeaderText(this), deviderPadding), new Object(), false);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_account);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public static View createFooterView(Context context, String headerText, int deviderPadding) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.account_options_footer_view, null, false);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        // The cast relies on the text view's parent in the footer layout being a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
        layoutParams.topMargin = deviderPadding;
        textView.setText(headerText);
        return layout;
    }

    private void startAccountAction(MailboxProfile profile) {
        // The intent action is compared against string resources. An action that matches none of
        // the four does nothing.
        if (getString(R.string.action_folders_settings).equals(getIntent().getAction())) {
            Intent intent = new Intent(this, FoldersSettingsActivity.class);
            intent.putExtra("account_login", profile.getLogin());
            startActivity(intent);
        } else if (getString(R.string.action_filters).equals(getIntent().getAction())) {
            Intent intent = new Intent(this, FiltersSettingsActivity.class);
            intent.putExtra("account_login", profile.getLogin());
            startActivity(intent);
        } else if (getString(R.string.action_delete_account).equals(getIntent().getAction())) {
            Intent intent = new Intent(this, DeleteAccountActivity.class);
            intent.putExtra("account_login", profile.getLogin());
            startActivity(intent);
        } else if (getString(R.string.action_change_phone).equals(getIntent().getAction())) {
            Intent intent = new Intent(this, AccountPhoneSettingsActivity.class);
            intent.putExtra("account_login", profile.getLogin());
            startActivity(intent);

        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        AccountManager am = AccountManager.get(this);
        // A click on an account that fails the visibility check is ignored.
        if (visibilityController.checkAccount(am, accountAdapter.getProfile(position).getLogin())) {
            startAccountAction(accountAdapter.getProfile(position));
        }
	}

    public enum VisibilityController {

        /**
         * ALL passes no types, so allowedTypes is empty and isAccountVisible accepts any type. SMS
         * allows only Authenticator.Type.SMS.
         */
        ALL(0), SMS(R.string.choose_activity_header_text, Authenticator.Type.SMS);

        private int titleResId;
        private List<Authenticator.Type> allowedTypes;

        VisibilityController(int titleResId, Authenticator.Type... types) {
            this.titleResId = titleResId;
            allowedTypes = new ArrayList<>(Arrays.asList(types));
        }

        public String getHeaderText(Context context) {
            // A resource id of 0, as used by ALL, gives an empty header.
            return titleResId > 0 ? context.getString(titleResId) : "";
        }

        /**
         * Matches the login exactly against account names of type "com.my.mail". A login with no
         * matching account yields false.
         */
        public boolean checkAccount(AccountManager accountManager, String login) {
            boolean res = false;
            for (Account account : accountManager.getAccountsByType("com.my.mail")) {
                if (account.name.equals(login)) {
                    final String type = accountManager.getUserData(account, "type");
                    res = isAccountVisible(accountManager, login, type);
                    break;
                }
            }
            return res;
        }

        protected boolean isAccountVisible(AccountManager accountManager, String login, final String type) {
            // The empty-type test comes first, so valueOf is never reached with an empty string.
            return !TextUtils.isEmpty(type) && !isUnauthorized(login, accountManager)
                    && (allowedTypes.isEmpty() || allowedTypes.contains(Authenticator.Type.valueOf(type)));
        }

        private boolean isUnauthorized(String login, AccountManager accountManager) {
            // Calling equals on the constant keeps this false when the user data is missing.
            return "value_unauthorized".equals(accountManager.getUserData(new Account(login, "com.my.mail"),
                    "key_unauthorized"));
        }
    }


}
