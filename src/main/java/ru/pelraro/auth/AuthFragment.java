/*
 * The fragment keeps the last sign-in's login, password, type and options so that a screen which
 * only confirms (REQUEST_CONTINUE) can rerun it unchanged. At most one AuthorizeTask is kept, and
 * a new login cancels the old one. Control runs from login to AuthorizeTask to onResultReceived,
 * which turns the result bundle into a listener call or a screen to open; onActivityResult then
 * turns that screen's answer into another login. The host is looked up on every callback, so
 * results that arrive while it is not an AuthListener are dropped.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.util.log.Log;

/**
 * Headless fragment that runs a sign-in in the background and reports its outcome to the hosting
 * activity (an AuthListener). A result that asks for another screen (second step, OAuth page,
 * account picker, registration) opens that screen and continues the sign-in with its answer.
 */
@Log.LogConfig(level = Log.Level.D, tag = "AuthFragment")
public class AuthFragment extends Fragment implements BundleResultListener {

    private static final Log LOG = Log.forClass(AuthFragment.class);

    private static final String ARG_ACCOUNT_TYPE = "account_type";
    /**
     * Request codes of the screens this fragment opens; onActivityResult switches on them, so each
     * must stay distinct.
     */
    private static final int REQUEST_SECOND_STEP = 1;
    private static final int REQUEST_WEB_LOGIN = 2;
    private static final int REQUEST_PICK_ACCOUNT = 3;
    private static final int REQUEST_CONTINUE = 4;
    /**
     * Request id given to the activity with the answer to a request for an SMS code.
     */
    public static final int REQUEST_ID_SMS_CODE = 28;

    /**
     * The running sign-in; null when there is none, and set back to null when its result arrives.
     */
    private AuthorizeTask mTask;
    /**
     * Arguments of the last login call, replayed after a REQUEST_CONTINUE screen; mOptions is the
     * very bundle passed in, already holding the password and extenid.
     */
    private String mLogin;
    private String mPassword;
    private Authenticator.Type mType;
    private Bundle mOptions;
    /**
     * Type to sign in with once a web page returns its refresh token: OAUTH for the page
     * startWebViewLogin opens, OUTLOOK_OAUTH for the page the server asks for.
     */
    private Authenticator.Type mWebLoginType;

    public static AuthFragment newInstance(String accountType, Bundle args) {
        final AuthFragment fragment = new AuthFragment();
        // The caller's bundle is copied, so adding the account type does not change it; null gives
        // a fresh bundle.
        final Bundle arguments = args == null ? new Bundle() : new Bundle(args);
        arguments.putString(ARG_ACCOUNT_TYPE, accountType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Signs in; a Google sign-in without an account (the picker's "add another account") opens Google's own page,
     * which asks for the account.
     */
    public void startAuth(String login, String pwd, Authenticator.Type type) {
        if (type == Authenticator.Type.OAUTH && TextUtils.isEmpty(login)) {
            startWebViewLogin(login, pwd, type);
        } else {
            login(login, pwd, type, new Bundle());
        }
    }

    public void login(String login, String pwd, Authenticator.Type type, Bundle options) {
        // A non-null options bundle is changed in place, not copied: the password and extenid are
        // written into the caller's bundle.
        final Bundle authOptions = options == null ? new Bundle() : options;
        authOptions.putString("BUNDLE_PARAM_PASSWORD", pwd);
        // extenid comes from the fragment arguments, so it reaches the sign-in only if newInstance
        // was given it; an empty or missing value is left out.
        final String extenid = getArguments().getString("extenid");
        if (!TextUtils.isEmpty(extenid)) {
            authOptions.putString("extenid", extenid);
        }
        // Saved before the task starts so that a REQUEST_CONTINUE answer can repeat this exact
        // call.
        mLogin = login;
        mPassword = pwd;
        mType = type;
        mOptions = authOptions;
        // The previous task is cancelled before the new one replaces it in mTask.
        if (mTask != null) {
            mTask.cancel(false);
        }
        // onAuthStarted comes before the task starts and onAuthCompleted comes in
        // onResultReceived, so the host can show progress between the two.
        final AuthListener listener = getListener();
        if (listener != null) {
            listener.onAuthStarted();
        }
        // The task gets the application context, this fragment as its result listener, and the
        // account type from the arguments.
        mTask = new AuthorizeTask(getActivity().getApplicationContext(), this, type, login, authOptions,
                getArguments().getString(ARG_ACCOUNT_TYPE));
        mTask.execute();
    }

    /**
     * Opens the provider's own sign-in page; the refresh token it gives signs in to the mail server.
     */
    public void startWebViewLogin(String login, String pwd, Authenticator.Type type) {
        // Only OAUTH opens the page; any other type falls through to an ordinary login with empty
        // options.
        if (type == Authenticator.Type.OAUTH) {
            mWebLoginType = type;
            // Kept so that the sign-in continues with this login if the page returns no real
            // email.
            mLogin = login;
            // The client settings come from the default strategy for the account type in the
            // arguments, and every OAuthParams value becomes an extra of the page's intent, nulls
            // included.
            final OAuthParams params = AuthStrategyFactory.createDefaultStrategy()
                    .createOAuthConfig(getArguments().getString(ARG_ACCOUNT_TYPE), getActivity());
            // setPackage keeps the intent inside this app, so only its own activity handles the
            // action.
            final Intent intent = new Intent("ru.pelraro.auth.ADD_GOOGLE_ACCOUNT")
                    .setPackage(getActivity().getPackageName())
                    .putExtra("oauth2_client_id", params.getClientId())
                    .putExtra("oauth2_secret_id", params.getClientSecret())
                    .putExtra("oauth2_redirect_uri", params.getRedirectUri())
                    .putExtra("oauth2_auth_url", params.getAuthUrl())
                    .putExtra("oauth2_token_url", params.getTokenUrl())
                    .putExtra("oauth2_scope", params.getScope())
                    .putExtra("oauth2_login_hint", login);
            startActivityForResult(intent, REQUEST_WEB_LOGIN);
        } else {
            login(login, pwd, type, new Bundle());
        }
    }

    @Override
    public void onDestroy() {
        // A sign-in that is still running is cancelled along with the fragment.
        if (mTask != null) {
            mTask.cancel(false);
        }
        super.onDestroy();
    }

    private AuthListener getListener() {
        final Activity activity = getActivity();
        // A host that does not implement AuthListener, or no host at all, gives null, and every
        // callback then does nothing.
        return activity instanceof AuthListener ? (AuthListener) activity : null;
    }

    @Override
    public void onResultReceived(Bundle result) {
        // Cleared first so that the next login does not try to cancel a finished task.
        mTask = null;
        final AuthListener listener = getListener();
        // With no listener the result is dropped, including any screen it asks for.
        if (listener == null) {
            return;
        }
        // onAuthCompleted is reported for every result before the outcome, so the host can end its
        // progress state first.
        listener.onAuthCompleted();
        // Null means no answer was produced, and it is reported as an error without a message.
        if (result == null) {
            listener.onAuthError(null);
        } else if (result.containsKey(AccountManager.KEY_INTENT)) {
            // A result carrying an intent asks for another screen; handleIntent decides which one.
            handleIntent(listener, (Intent) result.getParcelable(AccountManager.KEY_INTENT));
        } else if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
            // Code 22, the same code that makes Authenticator.signIn fall back to the login
            // screens, goes to onAuthFailed; any other code is an error, with the message passed
            // on only when it is a String.
            if (result.getInt(AccountManager.KEY_ERROR_CODE) == 22) {
                listener.onAuthFailed();
            } else {
                final Object message = result.get(AccountManager.KEY_ERROR_MESSAGE);
                listener.onAuthError(message instanceof String ? (String) message : null);
            }
        } else if (result.containsKey("LOGIN_EXTRA_MAIL_SERVER_SETTINGS_PARAM")) {
            // The server wants mail server settings, and its boolean is passed on as hasImap.
            listener.onNeedSendMailServerSettings(result.getBoolean("LOGIN_EXTRA_MAIL_SERVER_SETTINGS_PARAM"));
        } else {
            // Anything else counts as success: the account name and password come from the
            // standard AccountManager keys, and the whole bundle goes along for the rest.
            listener.onAuthSucceeded(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                    result.getString(AccountManager.KEY_PASSWORD), result);
        }
    }

    private void handleIntent(AuthListener listener, Intent intent) {
        // Extras are checked in this order and the first match wins; an intent with none of them
        // and another action is opened as a confirmation screen whose OK repeats the last login.
        if (intent.hasExtra("sms_code_status")) {
            onSmsCodeAnswer(intent);
        } else if (intent.hasExtra("login_extra_pick_account")) {
            // The picker intent travels as an extra of the server's intent; the picker's answer
            // comes back as REQUEST_PICK_ACCOUNT and signs in by SMS.
            startActivityForResult((Intent) intent.getParcelableExtra("login_extra_pick_account"), REQUEST_PICK_ACCOUNT);
        } else if (intent.hasExtra("login_extra_registration")) {
            // The sign-in is reported cancelled before registration starts; the host must
            // implement AccountHost, or the cast throws ClassCastException.
            listener.onAuthCancelled();
            ((AccountHost) getActivity()).registerNewAccount((Intent) intent.getParcelableExtra("login_extra_registration"));
        } else if (intent.hasExtra("login_extra_outlook_refresh_token")) {
            // Set before the page opens so that its refresh token comes back as an OUTLOOK_OAUTH
            // sign-in.
            mWebLoginType = Authenticator.Type.OUTLOOK_OAUTH;
            startActivityForResult((Intent) intent.getParcelableExtra("login_extra_outlook_refresh_token"), REQUEST_WEB_LOGIN);
        } else if ("ru.pelraro.auth.MAIL_SECOND_STEP".equals(intent.getAction())) {
            // The second-step page answers with a token, which finishes the sign-in as a DEFAULT
            // login.
            startActivityForResult(intent, REQUEST_SECOND_STEP);
        } else {
            startActivityForResult(intent, REQUEST_CONTINUE);
        }
    }

    private void onSmsCodeAnswer(Intent intent) {
        // Only LoginActivity shows the SMS answer; any other host ignores it.
        if (!(getActivity() instanceof LoginActivity)) {
            return;
        }
        final LoginActivity activity = (LoginActivity) getActivity();
        final Request.ResponseStatus status = (Request.ResponseStatus) intent.getSerializableExtra("sms_code_status");
        final Bundle extras = intent.getExtras();
        // Only OK passes REQUEST_ID_SMS_CODE; ERROR and every other status pass request id 0 with
        // an error string.
        if (status == Request.ResponseStatus.OK) {
            activity.onRequestResult(REQUEST_ID_SMS_CODE, R.string.sms_code_sent, extras);
        } else if (status == Request.ResponseStatus.ERROR) {
            activity.onRequestResult(0, R.string.sms_code_error, extras);
        } else {
            // For other statuses, the string id is the int extra under KEY_ERROR_MESSAGE, and
            // network_error when that extra is absent.
            activity.onRequestResult(0, intent.getIntExtra(AccountManager.KEY_ERROR_MESSAGE, R.string.network_error), extras);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final AuthListener listener = getListener();
        // With no listener the screen's answer is dropped and the sign-in stops here.
        if (listener == null) {
            return;
        }
        switch (requestCode) {
        case REQUEST_SECOND_STEP:
            // OK with data continues the second-step sign-in: the page's account name, password
            // and token go into a DEFAULT login with fresh options.
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Bundle options = new Bundle();
                options.putString("token", data.getStringExtra("token"));
                login(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), data.getStringExtra(AccountManager.KEY_PASSWORD),
                        Authenticator.Type.DEFAULT, options);
            } else if (data != null && data.getBooleanExtra("fail", false)) {
                listener.onAuthFailed();
            } else if (data != null && data.getBooleanExtra("internal_error", false)) {
                listener.onAuthError(null);
            } else {
                listener.onAuthCancelled();
            }
            break;
        case REQUEST_WEB_LOGIN:
            // The tokens error is checked first, so an OK answer carrying it never signs in; its
            // text becomes the error message.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("login_extra_get_tokens_error")) {
                listener.onAuthError(data.getStringExtra("login_extra_get_tokens_error"));
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                final String email = data.getStringExtra("PARAMETR_REAL_EMAIL");
                // A real email reported by the page wins over the login given before; the refresh
                // token goes in as the password, with the type remembered when the page was
                // opened.
                login(TextUtils.isEmpty(email) ? mLogin : email, data.getStringExtra("login_extra_refresh_token"),
                        mWebLoginType, new Bundle());
            } else {
                listener.onAuthCancelled();
            }
            break;
        case REQUEST_PICK_ACCOUNT:
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Bundle options = new Bundle();
                // The picker's phone and phone token go into the options of an SMS login, together
                // with the picked account name and password.
                options.putString("sms_phone", data.getStringExtra("sms_phone"));
                options.putString("phone_token", data.getStringExtra("phone_token"));
                login(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), data.getStringExtra("BUNDLE_PARAM_PASSWORD"),
                        Authenticator.Type.SMS, options);
            } else {
                listener.onAuthCancelled();
            }
            break;
        case REQUEST_CONTINUE:
            // mType is null only if login has never run; then there is nothing to repeat, and the
            // answer counts as cancelled.
            if (resultCode == Activity.RESULT_OK && mType != null) {
                // Repeats the saved call; mOptions still holds the earlier password and extenid,
                // which login writes again.
                login(mLogin, mPassword, mType, mOptions);
            } else {
                listener.onAuthCancelled();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each task gives one onAuthStarted, then one onAuthCompleted and at most one outcome call; a
     * result that opens a screen gives its outcome only after that screen answers, and this
     * fragment never calls the two send-settings methods.
     */
    public interface AuthListener {
        void onAuthSucceeded(String login, String password, Bundle result);

        void onAuthError(String message);

        void onAuthFailed();

        void onNeedSendMailServerSettings(boolean hasImap);

        void onSendMailServerSettingsSuccess();

        void onSendMailServerSettingsFail(int errorType, String errorMessage,
                                          List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields);

        void onAuthStarted();

        void onAuthCompleted();

        void onAuthCancelled();
    }

    /**
     * The host must implement this whenever the server may answer with a registration intent; it
     * receives that intent.
     */
    public interface AccountHost {
        void registerNewAccount(Intent data);
    }
}
