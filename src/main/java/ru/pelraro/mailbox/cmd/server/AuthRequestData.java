/*
 * Immutable pair of a token string and an Authorization value, both set once in the constructor
 * and only read back afterwards.
 */
package ru.pelraro.mailbox.cmd.server;

public class AuthRequestData {
    private final String token;
    private final Authorization authorization;

    public AuthRequestData(String token, Authorization authorization) {
        this.token = token;
        this.authorization = authorization;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public String getToken() {
        return token;
    }
}
