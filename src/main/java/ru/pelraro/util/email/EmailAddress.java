/*
 * Holds a name and an address exactly as given, and either may be null. getDisplayName and
 * toString both fall back to the address alone when the name is null or empty.
 */
package ru.pelraro.util.email;

import android.text.TextUtils;

/**
 * One address of a header line: an optional display name and the address itself. toString gives
 * the header form that EmailAddressParser reads back.
 */
public class EmailAddress {

    private final String name;
    private final String email;

    /**
     * The third argument is not kept (every caller passes null).
     */
    public EmailAddress(String name, String email, String unused) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The name, or the address when there is no name.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? email : name;
    }

    /**
     * "address" without a name, otherwise "\"name\" &lt;address&gt;" with quotes and backslashes in
     * the name escaped.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(name)) {
            return email == null ? "" : email;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, the name Ann "A" with a@x becomes "Ann \"A\"" <a@x>.
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + (email == null ? "" : email) + ">";
    }
}
