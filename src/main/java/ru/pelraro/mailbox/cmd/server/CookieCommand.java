/*
 * Holds a service token and authorization, passed to AuthRequestData, together with a cookie
 * string exposed through getCookie.
 */
package ru.pelraro.mailbox.cmd.server;

public class CookieCommand extends AuthRequestData {
    private final String cookie;

    public CookieCommand(String serviceToken, Authorization authorization, String cookie) {
        super(serviceToken, authorization);
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }
}
