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
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The part of Android's AccountManager that Robolectric lacks: it hands addAccount and updateCredentials to the
 * app's own authenticator service (found by its AccountAuthenticator intent filter in the manifest) and starts the
 * intent that the authenticator returns, as Android does. Nothing more.
 */
@Implements(AccountManager.class)
public class ShadowAppAccountManager extends ShadowAccountManager {

    private interface AuthenticatorCall {
        void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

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

    private AccountManagerFuture<Bundle> callAuthenticator(final Activity activity, AccountManagerCallback<Bundle> callback,
            AuthenticatorCall call) {
        final Result result = new Result(callback);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("the manifest declares no service for " + AccountManager.ACTION_AUTHENTICATOR_INTENT);
        }
        // The system, not the app, calls an authenticator; it holds this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            Class<? extends Service> serviceClass = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass, bind).create().get();
            IBinder binder = service.onBind(bind);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
            call.call(authenticator, new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    Intent intent = value == null ? null : (Intent) value.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                    } else {
                        result.set(value);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Bundle error = new Bundle();
                    error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                    error.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                    result.set(error);
                }
            });
        } catch (ClassNotFoundException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static class Result implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private Bundle value;

        Result(AccountManagerCallback<Bundle> callback) {
            this.callback = callback;
        }

        void set(Bundle bundle) {
            value = bundle;
            if (callback != null) {
                callback.run(this);
            }
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return value != null; }
        @Override public Bundle getResult() { return value; }
        @Override public Bundle getResult(long timeout, TimeUnit unit) { return value; }
    }
}
