/*
 * Turns a finished AccountManager future into exactly one of three callbacks, all fired from the
 * constructor. A result bundle holding both the account name and type leads to onAccountReady with
 * the name. A null bundle, a missing key or an authenticator failure leads to onError, while
 * cancellation or an I/O failure leads to onCancelled. getResult blocks until the future
 * completes. Because the callbacks run during construction, they run before any subclass field
 * initializers.
 */
package ru.pelraro.syncadapter;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AccountManagerCallbackHandler")
public abstract class AccountFutureHandler {

    private static final Log log = Log.forClass(AccountFutureHandler.class);

    public AccountFutureHandler(AccountManagerFuture<Bundle> future) {
        try {
            Bundle result = future.getResult();
            if(result == null) {
                onError();
            } else {
                String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
                if(accountName == null || accountType == null) {
                    onError();
                } else {
                    onAccountReady(accountName);
                }
            }
        } catch (OperationCanceledException e) {
            onCancelled();
        } catch (AuthenticatorException e) {
            onError();
        } catch (IOException e) {
            // I/O failures are reported as cancellation, not as errors.
            onCancelled();
        }
    }

    public abstract void onAccountReady(String accountName);

    public abstract void onError();

    public abstract void onCancelled();
}
