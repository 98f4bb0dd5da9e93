/*
 * Saves each Google token pair as an AccountManager auth token on one account. Each kind of pair
 * (sent, move, bounce) has its own auth token type, and the message and token are combined by
 * PagedServerCommand.createToken before being stored.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;

import ru.pelraro.mailbox.cmd.server.PagedServerCommand;
import ru.pelraro.mailbox.cmd.server.PagedServerCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "DefaultTokenPairListener")
public class DefaultTokenPairListener implements GoogleAuthStrategy.TokenPairListener {

    private final static Log log = Log.forClass(DefaultTokenPairListener.class);
    private final AccountManager accountManager;
    private final Account account;

    public DefaultTokenPairListener(final AccountManager accountManager, final Account account) {
        this.accountManager = accountManager;
        this.account = account;
    }

    @Override
    public void setSendTokensPair(final String sent, final String token) {
        setAuthToken(sent, token, "ru.pelraro.security.sent");
    }

    @Override
    public void setMoveTokensPair(final String move, final String token) {
        setAuthToken(move, token, "ru.pelraro.security.move");
    }

    @Override
    public void setBounceTokensPair(final String bounce, final String token) {
        setAuthToken(bounce, token, "ru.pelraro.security.bounce");
    }

    /**
     * AccountManager.setAuthToken replaces any cached token of the same type, so a new pair
     * overwrites the previous one for that kind.
     */
    private void setAuthToken(final String value, final String token, final String type) {
        accountManager.setAuthToken(account, type, PagedServerCommand.createToken(value, token));
    }
}
