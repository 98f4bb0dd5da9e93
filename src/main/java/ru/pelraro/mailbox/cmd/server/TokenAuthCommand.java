/*
 * Replaces an account's auth token through Android's AccountManager. onExecute builds an Account
 * from the login in params and the fixed account type, invalidates any cached token of the
 * requested type, then blocks in blockingGetAuthToken until the authenticator produces one. A
 * non-null token comes back inside OptionalDataResult. Cancellation, an I/O or authenticator
 * failure, or a null token all end in AuthErrorResult. setNotifyAuthFailure only takes effect if
 * called before execution, and onExecute must not run on the main thread because the
 * AccountManager call blocks.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.util.log.Log;

/**
 * Gets a fresh auth token of one type for the account: the token held now (refused by the server)
 * is dropped and the account's authenticator is asked for a new one. OK holds the token;
 * AuthErrorResult means none could be had.
 */
@Log.LogConfig(level = Log.Level.D, tag = "TokenAuthCommand")
public class TokenAuthCommand extends AbstractCommand<TokenAuthCommand.TokenAuthParams, CommandResult<?>> {

    private static final Log LOG = Log.forClass(TokenAuthCommand.class);
    private static final String ACCOUNT_TYPE = "com.my.mail";

    private final Context mContext;
    /**
     * Passed as notifyAuthFailure to AccountManager. When true and the authenticator needs the
     * user, AccountManager posts a sign-in notification instead of returning a token. It defaults
     * to false.
     */
    private boolean mNotifyAuthFailure;

    public TokenAuthCommand(Context context, TokenAuthParams params) {
        super(params);
        mContext = context;
    }

    void setNotifyAuthFailure(boolean notifyAuthFailure) {
        mNotifyAuthFailure = notifyAuthFailure;
    }

    @Override
    protected CommandResult<?> onExecute() {
        AccountManager accountManager = AccountManager.get(mContext);
        Account account = new Account(getParams().login, ACCOUNT_TYPE);
        // peekAuthToken reads only the cache and never calls the authenticator. Invalidating the
        // cached value is what stops blockingGetAuthToken from handing back the same token the
        // server refused.
        String oldToken = accountManager.peekAuthToken(account, getParams().tokenType);
        if (oldToken != null) {
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, oldToken);
        }
        try {
            // Returns null when the authenticator cannot supply a token without the user, and that
            // case falls through to AuthErrorResult.
            String token = accountManager.blockingGetAuthToken(account, getParams().tokenType, mNotifyAuthFailure);
            if (token != null) {
                return new CommandResult.OptionalDataResult<String>(token);
            }
        } catch (OperationCanceledException e) {
            LOG.warnWithThrowable("token request cancelled", e);
        } catch (IOException e) {
            LOG.warnWithThrowable("token request failed", e);
        } catch (AuthenticatorException e) {
            LOG.warnWithThrowable("authenticator failed", e);
        }
        // Reached both after any of the caught exceptions and when the token came back null.
        return new CommandResult.AuthErrorResult<String>();
    }

    public static class TokenAuthParams {
        private final String login;
        private final String tokenType;

        public TokenAuthParams(String login, String tokenType) {
            this.login = login;
            this.tokenType = tokenType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TokenAuthParams that = (TokenAuthParams) o;
            // Both equals and hashCode dereference login and tokenType, so neither may be null.
            return login.equals(that.login) && tokenType.equals(that.tokenType);
        }

        @Override
        public int hashCode() {
            return 31 * login.hashCode() + tokenType.hashCode();
        }
    }
}
