/*
 * Immutable pair of public fields stored as given; AuthStrategy.authenticate receives it instead
 * of an Account.
 */
package ru.pelraro.auth;

/**
 * Name and type of the account being signed in, before it exists in AccountManager.
 */
public class AuthAccount {
    public final String name;
    public final String type;

    public AuthAccount(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
