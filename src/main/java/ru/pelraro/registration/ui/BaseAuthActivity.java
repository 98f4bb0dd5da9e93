/*
 * Hosts the login fragment and links it to an AccountManager request that may have started this
 * activity. On first creation onCreate adds the fragment with the delegate's account type and
 * AppsFlyer UID, and on every creation it picks up the authenticator response and tells it the
 * request goes on. Registration runs as a child activity under request code 57; its result bundle
 * is stored in mResultBundle, copied into this activity's own result, and this screen then
 * finishes. finish reports to the response only for a root screen, then clears it so nothing is
 * reported twice.
 */
package ru.pelraro.registration.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseActionBarActivity;
import ru.pelraro.auth.AuthFragment;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "BaseAuthActivity")
public abstract class BaseAuthActivity<T extends AuthDelegate> extends BaseActionBarActivity implements AuthFragment.AccountHost {

    /**
     * Preference key read by isScreenRotationEnabled; when it is absent, rotation counts as
     * enabled.
     */
    public static final String KEY_PREF_SCREEN_ROTATION = "screen_rotation";

    /**
     * Links registerNewAccount to the registration branch in onActivityResult.
     */
    private static final int REQUEST_CODE_REGISTRATION = 57;
    protected final static String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT";
    /**
     * The same key carries the result Bundle both ways: onActivityResult reads it from incoming
     * data, getAuthorizationIntentData writes it into the outgoing result.
     */
    public static final String AUTHORIZATION_RESULT_KEY = "authorization_result_key";
    private String emailServiceType;
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;
    /**
     * This initializer runs during construction, before any subclass field is initialized, so a
     * createDelegate override must not rely on the subclass's own fields.
     */
    private T mDelegate = createDelegate();

    protected abstract T createDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the tagged
        // fragment, and adding it again would give two copies.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("extenid", getAuthDelegate().getAppsFlyerUID(BaseAuthActivity.this));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, AuthFragment.newInstance(getAuthDelegate().getAccountType(), args), LOGIN_FRAGMENT_TAG).commit();
            // Runs the add at once so that findFragmentByTag, as used in startWebView, finds the
            // fragment right after onCreate.
            getSupportFragmentManager().executePendingTransactions();
        }
        // Runs on every creation; the response is null when the activity was not started through
        // AccountManager.
        setAccountAuthenticatorResponse((AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        if (getAccountAuthenticatorResponse() != null) {
            getAccountAuthenticatorResponse().onRequestContinued();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setOrientation();
    }

    protected void setOrientation() {
        // An enabled setting gives SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses; a
        // disabled one locks the screen to portrait.
        setRequestedOrientation(isScreenRotationEnabled(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private static boolean isScreenRotationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_SCREEN_ROTATION, true);
    }

    protected T getAuthDelegate() {
        return mDelegate;
    }

    /**
     * true при необходимости вернуть пользователю результат процесса авторизации
     * например для центральной активити после авторизации
     */
    protected boolean isRootScreen() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries data replaces the stored bundle, whatever the request code; data
        // without the extra sets it to null.
        if (data != null) {
            setAccountAuthenticatorResult(data.getBundleExtra(AUTHORIZATION_RESULT_KEY));
        }
        // For registration, RESULT_OK forwards the bundle as this screen's result, but every
        // result code ends in finish, so leaving registration also closes this screen.
        if (requestCode == REQUEST_CODE_REGISTRATION) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getAuthorizationIntentData());
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void dismissProgress() {

    }

    protected void startWebView(String account) {
        String login = getIntent().getStringExtra("add_account_login");
        AuthFragment fragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        // checkCredentials calls this only with one of the two names needWebView accepts, so
        // Type.valueOf gets a valid constant; the login extra may be null.
        fragment.startWebViewLogin(login, null, Authenticator.Type.valueOf(account));
    }

    protected boolean needWebView(String account) {
        // Calling equals on the constant makes a null account give false, so a missing extra never
        // opens the web view.
        return Authenticator.Type.OAUTH.toString().equals(account) || Authenticator.Type.OUTLOOK_OAUTH.toString().equals(account);
    }

    protected void checkCredentials() {
        String account = getIntent().getStringExtra("mailru_accountType");
        if (needWebView(account)) {
            startWebView(account);
        }
    }

    public void onAccountAdded() {
        finish();
    }

    protected Intent getAuthorizationIntentData() {
        Intent intent = new Intent();
        intent.putExtra(AUTHORIZATION_RESULT_KEY, mResultBundle);
        return intent;
    }

    @Override
    public void finish() {
        if (getAccountAuthenticatorResponse() != null) {
            // Root with a bundle sends it as the result, root without one sends a cancel error,
            // and a non-root screen sends nothing; the response is cleared in every case.
            if (isRootScreen() && mResultBundle != null) {
                getAccountAuthenticatorResponse().onResult(mResultBundle);
            } else if (isRootScreen() && mResultBundle == null) {
                getAccountAuthenticatorResponse().onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            setAccountAuthenticatorResponse(null);
        }

        super.finish();
    }

    protected void setEmailServiceType(String emailServiceType) {
        this.emailServiceType = emailServiceType;
    }

    protected AccountAuthenticatorResponse getAccountAuthenticatorResponse() {
        return mAccountAuthenticatorResponse;
    }

    private void setAccountAuthenticatorResponse(AccountAuthenticatorResponse response) {
        mAccountAuthenticatorResponse = response;
    }

    @Override
    public void registerNewAccount(Intent data) {
        // The response is handed to the registration activity so it can answer the AccountManager
        // request, and the result comes back under REQUEST_CODE_REGISTRATION.
        data.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAccountAuthenticatorResponse());
        startActivityForResult(data, REQUEST_CODE_REGISTRATION);
    }

    public void onAuthSucceeded(String authAccount, String password, Bundle args) {
        // Forwards authAccount and password in that order into the delegate's authAccount and
        // password parameters.
        getAuthDelegate().onAuthSucceeded(this, authAccount, password, args);
    }

    public String getEmailServiceType() {
        return emailServiceType;
    }

    /**
     * Read later by finish and getAuthorizationIntentData, so what is stored here is what the
     * caller finally gets.
     */
    public void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    public Bundle getAccountAuthenticatorResult() {
        return mResultBundle;
    }

}
