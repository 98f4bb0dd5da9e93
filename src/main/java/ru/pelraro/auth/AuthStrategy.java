/*
 * Base class for login strategies: subclasses implement authenticate and handleRequest, and
 * buildResultBundle turns a finished auth request's status into an AccountManager-style result
 * bundle. Depending on the status, that bundle holds the account name, token and password, an
 * intent for a follow-up screen, an error code, or nothing, or the call throws
 * NetworkErrorException. Statuses that need OAuth are handed to the resolver of the matching
 * Authenticator type, passing on the request's user agent. AuthUrlBuilder is the host provider for
 * auth requests; it adds the device language and lets a "user-agent" option override the default
 * user agent.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.deviceinfo.DeviceSnapshot;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AuthStrategy")
public abstract class AuthStrategy {
    private final static Log log = Log.forClass(AuthStrategy.class);
    /**
     * Resolver given by the caller; subclasses use it in handleRequest, for example
     * SmsAuthStrategy forwards phone-token requests to resolveSms.
     */
    protected final Authenticator.TypeResolver callback;
    public abstract Bundle authenticate(final Context context, final AuthAccount account, final Bundle options) throws NetworkErrorException;
    public abstract void handleRequest(final AbstractAuthRequest request, final Bundle options);

    public AuthStrategy(final Authenticator.TypeResolver callback) {
        this.callback = callback;
    }

    /**
     * Subclasses may wrap the returned provider; SmsAuthStrategy adds a DeviceSecret parameter
     * around this AuthUrlBuilder.
     */
    protected HostProvider createUrlBuilder(final Context context, final Bundle options) {
        return new AuthUrlBuilder(context.getApplicationContext(), options);
    }

    /**
     * Reads the request's status once and maps it to the result; the request must already have
     * been executed. May return null (OK without a cookie) and throws NetworkErrorException for
     * ERROR and IO_ERROR.
     */
    public Bundle buildResultBundle(final Context context, final AuthAccount account, final String password, final AbstractAuthRequest request)
            throws NetworkErrorException
    {
        final Request.ResponseStatus status = request.getStatus();
        Bundle result = new Bundle();
        switch (status) {
        case OK:
            final String mpopCookie = request.getMpopCookie();
            // An OK status without an mpop cookie yields no bundle at all: result becomes null and
            // null is returned.
            if (!TextUtils.isEmpty(mpopCookie)) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, mpopCookie);
                result.putString(AccountManager.KEY_PASSWORD, password);
                result.putString("security_tokens_extra", request.getSecurityTokens());
                // handleRequest runs after the standard keys are in place, so the subclass sees
                // and can extend the complete success bundle.
                handleRequest(request, result);
            } else {
                result = null;
            }
            break;
        case OAUTH_REQUIRED:
            final Bundle oauthOptions = new Bundle();
            // The user agent used by the finished request is forwarded so the OAuth flow's
            // AuthUrlBuilder, which reads "user-agent" from its options, sends the same one.
            oauthOptions.putString("user-agent", request.getmHostProvider().getUserAgent());
            result = Authenticator.Type.OAUTH.getResolver().authenticate(context, account, oauthOptions);
            break;
        case OAUTH_OUTLOOK_REQUIRED:
            final Bundle outlookOptions = new Bundle();
            outlookOptions.putString("user-agent", request.getmHostProvider().getUserAgent());
            result = Authenticator.Type.OUTLOOK_OAUTH.getResolver().authenticate(context, account, outlookOptions);
            break;
        case MAIL_SECOND_STEP_REQUIRED:
            // The second-step intent is limited to this app's package and carries the name,
            // password, second-step cookie and URL; its account type is always DEFAULT, whatever
            // account.type is.
            final Intent secondStepIntent = new Intent("ru.pelraro.auth.MAIL_SECOND_STEP");
            secondStepIntent.setPackage(context.getPackageName());
            secondStepIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            secondStepIntent.putExtra("mailru_accountType", Authenticator.Type.DEFAULT.toString());
            secondStepIntent.putExtra(AccountManager.KEY_PASSWORD, password);
            secondStepIntent.putExtra("secstep_cookie", request.getSecstepCookieHeader());
            secondStepIntent.putExtra("url", request.getSecondStepUrl());
            result.putParcelable(AccountManager.KEY_INTENT, secondStepIntent);
            break;
        case EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED:
            // handleRequest writes into a separate bundle whose entries are then merged into the
            // login intent's extras. The intent was already put into result, but it is the same
            // object, so the extras added afterwards still travel with it.
            final DoregistrationParameter doregistrationParam = new DoregistrationParameter(request);
            final Bundle bundle = new Bundle();
            final Intent intent = Authenticator.createLoginIntent(context.getPackageName())
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("DoregistrationParam", doregistrationParam)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra(AccountManager.KEY_PASSWORD, password);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            handleRequest(request, bundle);
            intent.putExtras(bundle);
            break;
        case INVALID_LOGIN:
            // Error code 22 is also what SmsAuthStrategy reports for its INVALID_LOGIN case.
            result.putInt(AccountManager.KEY_ERROR_CODE, 22);
            break;
        case MAIL_SERVER_SETTINGS_REQUIRED:
            result.putBoolean("LOGIN_EXTRA_MAIL_SERVER_SETTINGS_PARAM", request.isCaptchaRequired());
            break;
        case MRIM_DISABLED:
            final Intent mrimDisabledIntent = new Intent("ru.pelraro.auth.MRIM_DISABLED");
            mrimDisabledIntent.setPackage(context.getPackageName());
            mrimDisabledIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            mrimDisabledIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putParcelable(AccountManager.KEY_INTENT, mrimDisabledIntent);
            break;
        case ERROR:
            // The message is built from the account name and the server's error code.
            throw new NetworkErrorException(AuthErrorMessages.getErrorMessage(context, account.name, request.getErrorCode()));
        case IO_ERROR:
            throw new NetworkErrorException(context.getString(AppResources.string.network_error));
        default:
            // Any status without a case here is rejected rather than returning an empty bundle.
            throw new IllegalArgumentException("unknown response code " + status);
        }
        return result;
    }

    public static class AuthUrlBuilder extends AttachPreviewCache {

        private final static Log log = Log.forClass(AuthUrlBuilder.class);
        private final String userAgent;

        public AuthUrlBuilder(final Context context, final Bundle options) {
            super(context, "auth", AppResources.string.auth_scheme, AppResources.string.auth_host, options);
            // options may be null; the user agent then stays null and getUserAgent falls back to
            // the parent's value.
            userAgent = options != null ? options.getString("user-agent") : null;
        }

        @Override
        public String getUserAgent() {
            // Both null and empty strings count as missing, so an empty "user-agent" option does
            // not blank the header.
            return TextUtils.isEmpty(userAgent) ? super.getUserAgent() : userAgent;
        }

        @Override
        public void appendParameters(final Uri.Builder url) {
            // The language is read from a fresh device snapshot on every call and added before the
            // parent's parameters, so "Lang" precedes them in the query.
            final String language = DeviceSnapshot.capture(getContext()).getDeviceInfo().getLanguage();
            url.appendQueryParameter("Lang", language);
            super.appendParameters(url);
        }
    }
}
