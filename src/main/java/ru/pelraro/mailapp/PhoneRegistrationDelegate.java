/*
 * Runs after a successful sign-in in two stages. onAuthSucceeded writes the account, password,
 * user data and tokens to AccountManager, sets the authenticator result at once, then submits a
 * RefreshAccounts request. That request's completion listener picks the current account and calls
 * onLoginComplete, which reports RESULT_OK to the activity. Inputs arrive in the args bundle under
 * AccountManager keys and a few app-specific names.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.DefaultTokenPairListener;
import ru.pelraro.auth.GoogleAuthStrategy;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseAuthActivity;
import ru.pelraro.util.log.Log;

/**
 * Stores a signed-in account: the account with its session and user data in AccountManager, its
 * profile in the accounts table, and makes it the current account. The screen is then told that the
 * account was added.
 */
@Log.LogConfig(level = Log.Level.D, tag = "PhoneRegistrationDelegate")
public class PhoneRegistrationDelegate<T extends BaseAuthActivity> extends AuthDelegate<T> {

    private static final Log LOG = Log.forClass(PhoneRegistrationDelegate.class);

    @Override
    public String getAccountType() {
        // Must match the type used when the Account is built in onAuthSucceeded.
        return "com.my.mail";
    }

    @Override
    public void onAuthSucceeded(final T activity, String authAccount, String constructedNewMessegeId, final Bundle args) {
        final String email = args.getString(AccountManager.KEY_ACCOUNT_NAME);
        final String password = args.getString(AccountManager.KEY_PASSWORD);
        final String typeName = args.getString("mailru_accountType");
        // A present value must be an Authenticator.Type constant name, since valueOf throws on
        // anything else; a missing or empty value gives the default type.
        final Authenticator.Type type = TextUtils.isEmpty(typeName) ? Authenticator.Type.getDefault()
                : Authenticator.Type.valueOf(typeName);
        // A phone registration hands over the session cookie in the password slot.
        final String authToken = args.containsKey(AccountManager.KEY_AUTHTOKEN) || type != Authenticator.Type.SMS
                ? args.getString(AccountManager.KEY_AUTHTOKEN) : password;
        // The application context is used throughout and is cast to MailApplication when the
        // request is submitted.
        final Context context = activity.getApplicationContext();

        final AccountManager am = AccountManager.get(context);
        final Account account = new Account(email, "com.my.mail");
        // addAccountExplicitly returns false for an account that already exists; then only its
        // password is updated.
        if (!am.addAccountExplicitly(account, password, null)) {
            am.setPassword(account, password);
        }
        RefreshAccounts.enableSync(account);
        am.setUserData(account, MailboxProfile.COL_NAME_ACCOUNT_TYPE, type.toString());
        // A null value clears any key_unauthorized entry left from before.
        am.setUserData(account, "key_unauthorized", null);
        if (activity.getEmailServiceType() != null) {
            am.setUserData(account, "email_service_type", activity.getEmailServiceType());
        }
        // The last name is copied only along with a first name: a bundle holding just a last name
        // stores neither.
        if (args.containsKey(MailboxProfile.ACCOUNT_KEY_FIRST_NAME)) {
            am.setUserData(account, MailboxProfile.ACCOUNT_KEY_FIRST_NAME, args.getString(MailboxProfile.ACCOUNT_KEY_FIRST_NAME));
            am.setUserData(account, MailboxProfile.ACCOUNT_KEY_LAST_NAME, args.getString(MailboxProfile.ACCOUNT_KEY_LAST_NAME));
        }
        // authToken is null when the bundle has no KEY_AUTHTOKEN and the type is not SMS; then no
        // token is stored.
        if (authToken != null) {
            am.setAuthToken(account, "ru.pelraro", authToken);
        }
        new GoogleAuthStrategy(new DefaultTokenPairListener(am, account)).parseForm(args.getString("security_tokens_extra"));

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // Set before the asynchronous refresh, because onLoginComplete reads it back into the
        // result intent.
        activity.setAccountAuthenticatorResult(result);

        final MailboxProfile profile = new MailboxProfile(email, password);
        profile.setType(type);
        final CommonDataManager dataManager = ((MailApplication) context).getDataManager();
        dataManager.submitRequest(new RefreshAccounts(context, Collections.singletonList(profile)), 0,
                new RequestArbitor.CompletionListener() {
                    @Override
                    public void onCommandComplete(AbstractCommand command) {
                        // Prefers the account the data manager already holds for this email over
                        // the freshly built profile.
                        dataManager.setAccount(dataManager.getAccount(email) != null ? dataManager.getAccount(email) : profile);
                        // The phone and phone token may be null; the base onLoginComplete uses
                        // neither, nor the password or token.
                        onLoginComplete(activity, profile, password, authToken, email, args.getString("sms_phone"),
                                args.getString("phone_token"));
                    }
                });
    }

    protected void onLoginComplete(T activity, MailboxProfile mailboxProfile, String password, String authResult,
                                   String email, String phone, String phoneToken) {
        LOG.debug("account added");
        // The extra carries the name and type bundle set in onAuthSucceeded.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(BaseAuthActivity.AUTHORIZATION_RESULT_KEY,
                activity.getAccountAuthenticatorResult()));
        activity.onAccountAdded();
    }
}
