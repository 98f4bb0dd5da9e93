/*
 * Runs the legacy resolver of one Authenticator type on a background thread and hands the
 * resulting bundle to a weakly held listener on the main thread, unless the task was cancelled.
 * Network failures are turned into an error bundle rather than propagated. The static helpers
 * build and execute single requests synchronously on the calling thread: password login,
 * second-step session login, and the Google and Outlook OAuth flows. The OAuth flows first run a
 * login request that yields an auth URI and then a send-agent request on that URI, and
 * runTokenRequest decides whether the second request may run at all.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.lang.ref.WeakReference;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.AuthorizeSecStepRequest;
import ru.pelraro.auth.request.GoogleOAuthExchangeAuthTokenRequest;
import ru.pelraro.auth.request.GoogleOAuthLoginRequest;
import ru.pelraro.auth.request.GoogleOAuthScope;
import ru.pelraro.auth.request.GoogleOauth2SendAgentRequest;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.auth.request.OutlookOAuthLoginRequest;
import ru.pelraro.auth.request.OutlookOauthSendAgentRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AuthorizeTask")
class AuthorizeTask extends AsyncTask<String, Bundle, Bundle> {

    private final static Log log = Log.forClass(AuthorizeTask.class);
    private final Context context;
    private final Authenticator.Type type;
    /**
     * Held weakly so a pending task does not keep the listener alive; if it has been collected the
     * result is dropped.
     */
    WeakReference<BundleResultListener> callbackRef;
    private final String accountName;
    private final Bundle options;
    private final String accountType;

    AuthorizeTask(final Context context, final BundleResultListener listener, final Authenticator.Type type, final String accountName, final Bundle options, final String accountType) {
        this.context = context;
        callbackRef = new WeakReference<BundleResultListener>(listener);
        this.type = type;
        this.accountName = accountName;
        this.options = options;
        this.accountType = accountType;
    }

    /**
     * params are not used; the account and options come from the constructor. A
     * NetworkErrorException becomes a bundle with error code 23 and the exception message, so the
     * listener receives the failure as data. The resolver itself may still return null, as
     * buildResultBundle does for an OK status without a cookie.
     */
    protected Bundle runAuth(final String... params) {
        Bundle result;
        try {
            result = type.getLegacyResolver().authenticate(context, new AuthAccount(accountName, accountType), options);
        } catch (final NetworkErrorException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, 23);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
        }
        return result;
    }

    protected void deliverResult(final Bundle result) {
        super.onPostExecute(result);
        // A cancelled task or a collected listener gets no delivery.
        if (!isCancelled()) {
            final BundleResultListener callback = callbackRef.get();
            if (callback != null) {
                callback.onResultReceived(result);
            }
        }
    }

    @Override
    protected Bundle doInBackground(final String... params) {
        return runAuth(params);
    }

    @Override
    protected void onPostExecute(final Bundle result) {
        deliverResult(result);
    }

    /**
     * Executes immediately on the calling thread; callers read the outcome from the returned
     * request's status.
     */
    static AbstractAuthRequest loginRequest(final Context context, final HostProvider uriBuilder, final String account, final String password) {
        final AbstractAuthRequest authorizeRequest = new HttpsAuthorizeLoginRequest(context, uriBuilder, account, password);
        authorizeRequest.executeRequest();
        return authorizeRequest;
    }

    static AbstractAuthRequest sessionLogin(final Context context, final HostProvider uriBuilder, final String login, final String token) {
        final AbstractAuthRequest authorizeRequest = new AuthorizeSecStepRequest(context, uriBuilder, login, token);
        authorizeRequest.executeRequest();
        return authorizeRequest;
    }

    /**
     * With no stored refresh token, gets an access token from Google Play services for a scope
     * built from the client id, exchanges it for a refresh token and continues as if that token
     * had been stored. Returns null when the exchange is not OK or when a Google, I/O or security
     * exception is caught and logged.
     */
    static AbstractAuthRequest authorizeGoogle(final Context appcontext, final HostProvider urlBuilder, final String email, final String refresh_token, final OAuthParams oauthParams) throws UserRecoverableAuthException {
        AbstractAuthRequest request = null;
        final String clientId = oauthParams.getClientId();
        final String clientSecret = oauthParams.getClientSecret();
        try {
            if (TextUtils.isEmpty(refresh_token)) {
                final String scope = GoogleOAuthScope.build(clientId);
                final String access_token = GoogleAuthUtil.getToken(appcontext, email, scope);
                final GoogleOAuthExchangeAuthTokenRequest refreshTokenRequest = new GoogleOAuthExchangeAuthTokenRequest(access_token, clientId, clientSecret);
                refreshTokenRequest.executeRequest();
                if (refreshTokenRequest.getStatus() == Request.ResponseStatus.OK) {
                    final String refreshToken = refreshTokenRequest.getRefreshToken();
                    // After a successful exchange, the access token is removed from the Google
                    // token cache and only the refresh token is used from here on.
                    GoogleAuthUtil.clearToken(appcontext, access_token);
                    request = refreshGoogleToken(appcontext, urlBuilder, refreshToken, oauthParams);
                }
            } else {
                request = refreshGoogleToken(appcontext, urlBuilder, refresh_token, oauthParams);
            }
        } catch (final UserRecoverableAuthException e) {
            // Rethrown on purpose before the broader GoogleAuthException catch, so the caller can
            // start the user-recovery intent this exception carries.
            throw e;
        } catch (final GoogleAuthException e) {
            log.errorWithThrowable("GoogleAuthException", e);
        } catch (final IOException e) {
            log.errorWithThrowable("IOException in Google OAuth", e);
        } catch (final SecurityException e) {
            log.errorWithThrowable("SecurityException in Google OAuth", e);
        }
        return request;
    }

    /**
     * The login request runs first, and its auth URI becomes the target of the send-agent request;
     * runTokenRequest decides whether that second request is executed.
     */
    public static AbstractAuthRequest refreshGoogleToken(final Context context, final HostProvider urlBuilder, final String refresh_token, final OAuthParams params) {
        log.debug("google refresh");
        final GoogleOAuthLoginRequest oaloginRequest = new GoogleOAuthLoginRequest(urlBuilder, refresh_token, params);
        oaloginRequest.executeRequest();
        final GoogleOauth2SendAgentRequest sendAgentReq = new GoogleOauth2SendAgentRequest(context, urlBuilder, oaloginRequest.getAuthUri());
        runTokenRequest(sendAgentReq, refresh_token);
        return sendAgentReq;
    }

    public static OutlookOauthSendAgentRequest refreshOauthToken(final Context context, final HostProvider urlBuilder, final String refresh_token, final OAuthParams params) {
        final OutlookOAuthLoginRequest oaloginRequest = new OutlookOAuthLoginRequest(urlBuilder, refresh_token, params);
        oaloginRequest.executeRequest();
        final OutlookOauthSendAgentRequest sendAgentReq = new OutlookOauthSendAgentRequest(context, urlBuilder, oaloginRequest.getAuthUri());
        runTokenRequest(sendAgentReq, refresh_token);
        return sendAgentReq;
    }

    /**
     * A send-agent request with an empty path is marked ERROR and never executed; otherwise it
     * runs and the refresh token is stored on it afterwards through setSendAgent.
     */
    private static void runTokenRequest(final OAuthSendAgentRequest sendAgentRequest, final String refreshToken) {
        if (TextUtils.isEmpty(sendAgentRequest.getPath())) {
            sendAgentRequest.setStatus(Request.ResponseStatus.ERROR);
        } else {
            sendAgentRequest.executeRequest();
            sendAgentRequest.setSendAgent(refreshToken);
        }
    }
}
