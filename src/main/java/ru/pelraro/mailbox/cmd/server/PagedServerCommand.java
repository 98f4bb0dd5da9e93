/*
 * An abstract base that only forwards its constructors to ServerCommandBase, plus two static
 * helpers that build session strings.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.HostProvider;

/**
 * A plain GET command whose answer is read by its own subclass; E names the exception its reading
 * may throw.
 */
public abstract class PagedServerCommand<P, T, E extends ServerCommandBase.PostExecuteException> extends ServerCommandBase<P, T> {

    public PagedServerCommand(Context context, P params) {
        super(context, params);
    }

    public PagedServerCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * One stored string for a form's sign value and its token.
     */
    public static String createToken(String sign, String token) {
        // Example: createToken("s1", "t9") gives "s1:t9".
        return sign + ":" + token;
    }

    /**
     * The session cookie as a cookie string for the given domain.
     */
    public static String buildCookieHeader(String cookie, String domain) {
        // Example: buildCookieHeader("abc", "example.org") gives "Mpop=abc; domain=example.org".
        return "Mpop=" + cookie + "; domain=" + domain;
    }
}
