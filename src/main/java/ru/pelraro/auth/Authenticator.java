/*
 * The system account framework calls this authenticator. It shows no UI itself: it answers with a
 * KEY_INTENT bundle that opens the app's login or registration screens and carries the caller's
 * response, so those screens can answer later. getAuthToken has three paths: the session type
 * signs in again, "ru.pelraro.mpop.token" turns the session cookie into a token through
 * MpopTokenRequest, and any other type is only read from the stored tokens. Sign-ins go through
 * Type.getResolver, chosen by the account's "type" user data, and the strategies tag results with
 * their type under mailru_accountType.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.regex.Pattern;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.MpopTokenRequest;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.auth.request.OutlookOauthSendAgentRequest;
import ru.pelraro.auth.request.PhoneTokenAuthRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.util.log.Log;

/**
 * The account authenticator for account type "com.my.mail". Adding an account or updating its
 * credentials opens the sign-in screens (adding with "REGISTER_NEW_MYCOM_ACCOUNT" the registration
 * form); a token of type "ru.pelraro" is the session (Mpop) cookie,
 * got again with the stored password when it is missing.
 */
@Log.LogConfig(level = Log.Level.V, tag = "Authenticator")
public class Authenticator extends AbstractAccountAuthenticator {

    private static final Log log = Log.forClass(Authenticator.class);

    /**
     * Actions of the login and registration screens; createLoginIntent and
     * createRegistrationIntent address them to one package.
     */
    public static final String ACTION_LOGIN = "ru.pelraro.auth.LOGIN";
    public static final String ACTION_REGISTRATION = "ru.pelraro.auth.REGISTER";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Marks a successful result with the type of sign-in that gave it.
     */
    static final TypeResolver TYPE_RESOLVER = new TypeResolver() {
        @Override
        public void handleResponse(OutlookOauthSendAgentRequest request, Bundle result) {
            result.putString("mailru_accountType", Type.OUTLOOK_OAUTH.toString());
        }

        @Override
        public void resolveSms(PhoneTokenAuthRequest request, Bundle result) {
            result.putString("mailru_accountType", Type.SMS.toString());
        }
    };

    /**
     * signIn reads the account's "type" user data back with valueOf, so it must be exactly a
     * constant's name, which is what the strategies put under mailru_accountType; an unknown name
     * throws IllegalArgumentException.
     */
    public enum Type {
        DEFAULT, OAUTH, OUTLOOK_OAUTH, SMS;

        /**
         * Builds a new strategy on each call; Google gets the default OAuth config provider and
         * Outlook the legacy one, while password and SMS sign-in need none.
         */
        public AuthStrategy getResolver() {
            switch (this) {
            case OAUTH:
                return new GoogleOAuthStrategy(TYPE_RESOLVER, AuthStrategyFactory.createDefaultStrategy());
            case OUTLOOK_OAUTH:
                return new OutlookAuthStrategy(TYPE_RESOLVER, AuthStrategyFactory.createLegacyStrategy());
            case SMS:
                return new SmsAuthStrategy(TYPE_RESOLVER);
            default:
                // DEFAULT, and any constant not listed above, signs in with a password.
                return new PasswordAuthStrategy(TYPE_RESOLVER);
            }
        }

        /**
         * The strategy the sign-in screens run (through AuthorizeTask); the same as getResolver.
         */
        public AuthStrategy getLegacyResolver() {
            return getResolver();
        }

        public static Type getDefault() {
            return DEFAULT;
        }
    }

    /**
     * TYPE_RESOLVER is the one implementation, shared by every strategy getResolver builds.
     */
    public interface TypeResolver {
        void handleResponse(OutlookOauthSendAgentRequest request, Bundle result);

        void resolveSms(PhoneTokenAuthRequest request, Bundle result);
    }

    /**
     * Account types that may sign in, with the domain of their mail web and cookies. The mail web is
     * the replacement server on this machine.
     */
    public enum ValidAccountTypes {
        MAIL_RU("ru.pelraro", "localhost"),
        MY_COM("com.my.mail", "localhost");

        private final String accountType;
        private final String domain;

        ValidAccountTypes(String accountType, String domain) {
            this.accountType = accountType;
            this.domain = domain;
        }

        /**
         * Exact, case-sensitive match; an unknown or null type gives null, so callers must check.
         */
        public static ValidAccountTypes fromAccountType(String accountType) {
            for (ValidAccountTypes type : values()) {
                if (type.accountType.equals(accountType)) {
                    return type;
                }
            }
            return null;
        }

        public String getDomain() {
            return domain;
        }
    }

    public static class CredentialsValidator {
        /**
         * A local part of 1 to 256 allowed characters, an @, then dot-separated labels that each
         * start with a letter or digit (the first up to 65 characters, later ones up to 26); no
         * dot is required, so a domain such as localhost matches.
         */
        public static Pattern emailPattern = Pattern.compile(
                "[a-zA-Z0-9\\+\\._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})*");
    }

    public static boolean checkCredentials(String email, String password) {
        // matches requires the whole string to fit, so leading or trailing spaces fail; both
        // values must also be non-empty.
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)
                && CredentialsValidator.emailPattern.matcher(email).matches();
    }

    public static Intent createLoginIntent(String packageName) {
        return new Intent(ACTION_LOGIN).setPackage(packageName);
    }

    public static Intent createRegistrationIntent(String packageName) {
        return new Intent(ACTION_REGISTRATION).setPackage(packageName);
    }

    public static String getPasswordFromBundle(Bundle bundle) {
        // The password, or for OAuth types the refresh token, travels under BUNDLE_PARAM_PASSWORD;
        // a null bundle or a missing key gives null.
        return bundle == null ? null : bundle.getString("BUNDLE_PARAM_PASSWORD");
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The registration form opens only when the caller sets REGISTER_NEW_MYCOM_ACCOUNT. All
        // caller options are copied to the intent, and the framework response is added after them,
        // so no option can replace it.
        final Intent intent = options != null && options.getBoolean("REGISTER_NEW_MYCOM_ACCOUNT")
                ? createRegistrationIntent(mContext.getPackageName()) : createLoginIntent(mContext.getPackageName());
        if (options != null) {
            intent.putExtras(options);
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        final AccountManager am = AccountManager.get(mContext);
        final Bundle result;
        // The session type always signs in again, even when a token is stored.
        if ("ru.pelraro".equals(authTokenType)) {
            result = signIn(response, account, options);
        } else if ("ru.pelraro.mpop.token".equals(authTokenType)) {
            // A stored session cookie is reused. Only when there is none does it sign in, then
            // keep the new cookie as the session token so the next call skips the sign-in.
            String cookie = am.peekAuthToken(account, "ru.pelraro");
            if (TextUtils.isEmpty(cookie)) {
                final Bundle signIn = signIn(response, account, options);
                cookie = signIn.getString(AccountManager.KEY_AUTHTOKEN);
                // No cookie means signIn answered with an intent or an error, and that bundle is
                // returned as it is.
                if (TextUtils.isEmpty(cookie)) {
                    return signIn;
                }
                am.setAuthToken(account, "ru.pelraro", cookie);
            }
            // The cookie is sent as an "Mpop=" value with the account name, and the status is read
            // once executeRequest returns.
            final MpopTokenRequest request = new MpopTokenRequest(new AuthStrategy.AuthUrlBuilder(mContext, options),
                    "Mpop=" + cookie, account.name);
            request.executeRequest();
            if (request.getStatus() == Request.ResponseStatus.OK) {
                result = tokenResult(account, request.getToken());
            } else if (request.getStatus() == Request.ResponseStatus.INVALID_LOGIN) {
                am.invalidateAuthToken(account.type, cookie);
                result = updateCredentials(response, account, authTokenType, options);
            } else {
                // Any other status is thrown as a network error with the status in its message.
                throw new NetworkErrorException("mpop token request failed: " + request.getStatus());
            }
        } else {
            // Other types are only read from the token cache; a missing token is an
            // unsupported-operation error, not a sign-in.
            final String token = am.peekAuthToken(account, authTokenType);
            if (TextUtils.isEmpty(token)) {
                result = new Bundle();
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "no token of type " + authTokenType);
            } else {
                result = tokenResult(account, token);
            }
        }
        return result;
    }

    /**
     * Signs in again with the stored password (or refresh token); without one, or when the server
     * refuses it, the answer is the intent of the sign-in screens.
     */
    private Bundle signIn(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        final AccountManager am = AccountManager.get(mContext);
        final String password = am.getPassword(account);
        if (TextUtils.isEmpty(password)) {
            // Without a stored password the user has to sign in on the screens.
            return updateCredentials(response, account, "ru.pelraro", options);
        }
        // A missing "type" means DEFAULT; a value that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        final String type = am.getUserData(account, "type");
        // Copied so that the password is not written into the caller's options.
        final Bundle authOptions = options == null ? new Bundle() : new Bundle(options);
        authOptions.putString("BUNDLE_PARAM_PASSWORD", password);
        final Bundle result = (TextUtils.isEmpty(type) ? Type.getDefault() : Type.valueOf(type)).getResolver()
                .authenticate(mContext, new AuthAccount(account.name, account.type), authOptions);
        // A null result, a request for a screen, or error code 22 all end in the login screens;
        // other errors and successes go back unchanged.
        if (result == null || result.containsKey(AccountManager.KEY_INTENT)
                || (result.containsKey(AccountManager.KEY_ERROR_CODE) && result.getInt(AccountManager.KEY_ERROR_CODE) == 22)) {
            return updateCredentials(response, account, "ru.pelraro", options);
        }
        return result;
    }

    /**
     * The account name, account type and token are the three keys of a token answer.
     */
    private static Bundle tokenResult(Account account, String token) {
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label is the token type string, unchanged.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        final AccountManager am = AccountManager.get(mContext);
        // This never touches the network: it only builds the login screen intent, prefilled with
        // the account.
        final Intent intent = createLoginIntent(mContext.getPackageName());
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        // The name goes in twice, under the standard key and under add_account_login, along with
        // the stored "type", which is null for accounts without one.
        intent.putExtra("add_account_login", account.name);
        intent.putExtra("mailru_accountType", am.getUserData(account, "type"));
        // The service type is set only for accounts that have "type" user data.
        if (am.getUserData(account, "type") != null) {
            AuthUtil.setEmailServiceType(mContext, intent, account);
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // No feature is reported, whatever is asked.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Sign-in with login and password; with the token from the second-step page ("token" option) it
     * finishes a second-step sign-in instead.
     */
    static class PasswordAuthStrategy extends AuthStrategy {

        PasswordAuthStrategy(TypeResolver callback) {
            super(callback);
        }

        @Override
        public Bundle authenticate(Context context, AuthAccount account, Bundle options) throws NetworkErrorException {
            final String password = getPasswordFromBundle(options);
            final String token = options == null ? null : options.getString("token");
            final HostProvider urlBuilder = createUrlBuilder(context, options);
            // Without a "token" option this is a first login with the password; with one,
            // sessionLogin finishes the second step, and the password still goes to
            // buildResultBundle.
            final AbstractAuthRequest request = TextUtils.isEmpty(token)
                    ? AuthorizeTask.loginRequest(context, urlBuilder, account.name, password)
                    : AuthorizeTask.sessionLogin(context, urlBuilder, account.name, token);
            return buildResultBundle(context, account, password, request);
        }

        @Override
        public void handleRequest(AbstractAuthRequest request, Bundle options) {
            // Tags the options with DEFAULT under mailru_accountType, the key TYPE_RESOLVER uses
            // for the other types.
            options.putString("mailru_accountType", Type.DEFAULT.toString());
        }
    }

    /**
     * Google sign-in: a refresh token (the password slot) is exchanged on the mail server; without
     * one, Play services gives a code for the device account first.
     */
    static class GoogleOAuthStrategy extends AuthStrategy {
        /**
         * Supplies the OAuth client settings for the account type; getResolver passes the default
         * strategy.
         */
        private final AuthStrategy2 paramsProvider;

        GoogleOAuthStrategy(TypeResolver callback, AuthStrategy2 paramsProvider) {
            super(callback);
            this.paramsProvider = paramsProvider;
        }

        @Override
        public Bundle authenticate(Context context, AuthAccount account, Bundle options) throws NetworkErrorException {
            final OAuthParams params = paramsProvider.createOAuthConfig(account.type, context);
            final String refreshToken = getPasswordFromBundle(options);
            final HostProvider urlBuilder = createUrlBuilder(context, options);
            final AbstractAuthRequest request;
            if (TextUtils.isEmpty(refreshToken)) {
                try {
                    request = AuthorizeTask.authorizeGoogle(context.getApplicationContext(), urlBuilder, account.name, null, params);
                } catch (UserRecoverableAuthException e) {
                    final Bundle consent = new Bundle();
                    consent.putParcelable(android.accounts.AccountManager.KEY_INTENT, e.getIntent());
                    return consent;
                }
                // A null request is thrown as a network error whose text is the server error
                // message with code 0.
                if (request == null) {
                    throw new NetworkErrorException(AuthErrorMessages.getErrorMessage(context, account.name, 0));
                }
            } else {
                // With a refresh token, refreshGoogleToken builds the request from it, and no code
                // is asked for.
                request = AuthorizeTask.refreshGoogleToken(context, urlBuilder, refreshToken, params);
            }
            // The request is cast to OAuthSendAgentRequest, so both helpers must return that type;
            // its send agent takes the password slot of the result.
            return buildResultBundle(context, account, ((OAuthSendAgentRequest) request).getSendAgent(), request);
        }

        @Override
        public void handleRequest(AbstractAuthRequest request, Bundle options) {
            // Tags the options with OAUTH under mailru_accountType.
            options.putString("mailru_accountType", Type.OAUTH.toString());
        }
    }
}
