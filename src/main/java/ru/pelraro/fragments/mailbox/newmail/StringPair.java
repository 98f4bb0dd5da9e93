/*
 * Holds an immutable email and name pair, where the one-argument constructor uses the email as the
 * name too. Only the name has a getter; both fields are package-private.
 */
package ru.pelraro.fragments.mailbox.newmail;

public final class StringPair {
    final String name;
    final String email;

    /**
     * The email comes first, then the name.
     */
    public StringPair(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public StringPair(String email) {
        this(email, email);
    }

    public String getName() {
        return name;
    }
}
