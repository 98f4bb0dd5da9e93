/*
 * Replaces AccountManager's calls that need an authenticator: addAccount, updateCredentials and
 * the getAuthToken family all go through callAuthenticator. It finds the app's authenticator
 * service in the manifest, creates it by hand, binds it and passes a response stub to one
 * AuthenticatorCall. The stub turns the authenticator's answer into a Result future, stores a
 * returned token when a token type was asked for, and starts or posts any returned intent. A token
 * already stored is answered by authToken without any service. Everything runs on the calling
 * thread, so the future is already done on return if the authenticator answers inside its call.
 */
package ru.pelraro.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The part of Android's AccountManager that Robolectric lacks: it hands addAccount, updateCredentials and getAuthToken
 * for a token that is not stored to the app's own authenticator service (found by its AccountAuthenticator intent
 * filter in the manifest), stores the token that the authenticator returns, and starts the intent that it returns
 * (or, without a screen to start it from, posts it as a notification when asked to), as Android does. Nothing more.
 */
@Implements(AccountManager.class)
public class ShadowAppAccountManager extends ShadowAccountManager {

    /**
     * One call on the bound authenticator: the caller supplies the request, and callAuthenticator
     * supplies the binder and the response.
     */
    private interface AuthenticatorCall {
        void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /**
     * A null options bundle is passed as an empty one; no token type is given to
     * callAuthenticator, so a token in the answer is not stored.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return callAuthenticator(activity, callback, new AuthenticatorCall() {
            @Override
            public void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException {
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                        addAccountOptions == null ? new Bundle() : addAccountOptions);
            }
        });
    }

    /**
     * Same path as addAccount: the answer comes back as is, and any token in it is not stored.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return callAuthenticator(activity, callback, new AuthenticatorCall() {
            @Override
            public void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException {
                authenticator.updateCredentials(response, account, authTokenType, options == null ? new Bundle() : options);
            }
        });
    }

    /**
     * Reads the value without waiting, so null means either no answer yet or an answer without a
     * token.
     */
    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        Bundle result = authToken(account, authTokenType, null, null, notifyAuthFailure, null).value;
        return result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Without an activity, an intent in the answer is posted as a notification when
        // notifyAuthFailure is true, and is returned either way.
        return authToken(account, authTokenType, options, null, notifyAuthFailure, callback);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // With an activity, an intent in the answer is started from it; this form never posts a
        // notification.
        return authToken(account, authTokenType, options, activity, false, callback);
    }

    private Result authToken(final Account account, final String authTokenType, final Bundle options,
            Activity activity, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback) {
        // A stored token is answered at once in a bundle with the account's name, type and token,
        // and the callback runs on this thread.
        String stored = peekAuthToken(account, authTokenType);
        if (stored != null) {
            Result result = new Result(callback);
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, stored);
            result.set(bundle);
            return result;
        }
        return callAuthenticator(activity, callback, authTokenType, notifyAuthFailure, new AuthenticatorCall() {
            @Override
            public void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException {
                authenticator.getAuthToken(response, account, authTokenType, options == null ? new Bundle() : options);
            }
        });
    }

    /**
     * Used by addAccount and updateCredentials: with a null token type, no token is stored and no
     * notification is posted.
     */
    private AccountManagerFuture<Bundle> callAuthenticator(Activity activity, AccountManagerCallback<Bundle> callback,
            AuthenticatorCall call) {
        return callAuthenticator(activity, callback, null, false, call);
    }

    private Result callAuthenticator(final Activity activity, AccountManagerCallback<Bundle> callback,
            final String authTokenType, final boolean notifyAuthFailure, AuthenticatorCall call) {
        final Result result = new Result(callback);
        // The query is limited to the app's own package, so only its authenticator can match.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("the manifest declares no service for " + AccountManager.ACTION_AUTHENTICATOR_INTENT);
        }
        // The system, not the app, calls an authenticator; it holds this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            // If several services match, the first one is used.
            Class<? extends Service> serviceClass = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            // Android creates the service on the main thread; the app may ask for a token on any thread, where
            // Robolectric's service controller refuses to run, so the service gets its context and onCreate here.
            Service service = serviceClass.getDeclaredConstructor().newInstance();
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
            service.onCreate();
            IBinder binder = service.onBind(bind);
            // The binder is in this process, so asInterface gives the service's own stub rather
            // than a proxy.
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
            call.call(authenticator, new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    Intent intent = value == null ? null : (Intent) value.getParcelable(AccountManager.KEY_INTENT);
                    String token = value == null ? null : value.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is stored only on the getAuthToken path, and under the account
                    // named in the answer, not the one asked for.
                    if (authTokenType != null && token != null) {
                        setAuthToken(new Account(value.getString(AccountManager.KEY_ACCOUNT_NAME),
                                value.getString(AccountManager.KEY_ACCOUNT_TYPE)), authTokenType, token);
                    }
                    // With an activity, the intent is started and the future is never set: it
                    // stays not done and its result stays null.
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                    } else {
                        // Without an activity, the answer is always set, intent included; the
                        // intent is also posted, but only when notifyAuthFailure asked for it.
                        if (intent != null && notifyAuthFailure) {
                            notifySignInNeeded(intent);
                        }
                        result.set(value);
                    }
                }

                // Nothing to do here; the future waits for onResult or onError.
                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // An error becomes the future's result as a bundle with the error code and
                    // message, not as an exception.
                    Bundle error = new Bundle();
                    error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                    error.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                    result.set(error);
                }
            });
        } catch (ReflectiveOperationException | RemoteException e) {
            // A failure to create the service, or a remote failure from the call, stops the
            // request with IllegalStateException.
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Android's notification that an account needs the user to sign in again; tapping it starts the intent. */
    private static void notifySignInNeeded(Intent intent) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call, and recreating an existing channel leaves it in
        // place; the fixed tag and id 1 make a later notice replace the earlier one.
        notifications.createNotificationChannel(new NotificationChannel("account", "Accounts", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify("account", 1, new Notification.Builder(RuntimeEnvironment.getApplication(), "account")
                .setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("Sign in again")
                .setContentIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * A future set once from the response stub; it never blocks, so getResult returns null before
     * set, and it cannot be cancelled.
     */
    private static class Result implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private Bundle value;

        Result(AccountManagerCallback<Bundle> callback) {
            this.callback = callback;
        }

        /**
         * The callback runs on the thread that sets the value; the Handler passed to the
         * AccountManager methods is not used.
         */
        void set(Bundle bundle) {
            value = bundle;
            if (callback != null) {
                callback.run(this);
            }
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        /**
         * Done only when the value is non-null, so set(null) from an empty answer leaves it not
         * done.
         */
        @Override public boolean isDone() { return value != null; }
        @Override public Bundle getResult() { return value; }
        @Override public Bundle getResult(long timeout, TimeUnit unit) { return value; }
    }
}
