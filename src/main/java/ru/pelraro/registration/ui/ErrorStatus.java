/*
 * Each constant carries the string resource id of its message, and callers get the text by passing
 * getErrorMsg() to a Context or Resources. ErrorValues serializes these constants, and Java
 * serializes enums by name, so renaming a constant makes stored values unreadable.
 */
package ru.pelraro.registration.ui;

import com.my.mail.R;

/**
 * An error the registration server gives for a field or a request, with its message.
 */
public enum ErrorStatus {
    REQUIRED(R.string.reg_error_required),
    INVALID(R.string.reg_error_invalid),
    INVALID_END(R.string.reg_error_invalid_end),
    REACHED_ACCOUNTS(R.string.reg_error_reached_accounts),
    EXISTS(R.string.reg_error_exists),
    DIGISTS(R.string.reg_error_digits),
    ASUSERNAME(R.string.reg_error_as_username),
    ASSECRET(R.string.reg_error_as_secret),
    WEAK(R.string.reg_error_weak),
    PASSWORD_LIKE_USERNAME(R.string.reg_error_like_username),
    LIMIT_EXCEED_MIN(R.string.reg_error_limit_exceed_min),
    LIMIT_EXCEED(R.string.reg_error_limit_exceed),
    ACCESS_DENIED(R.string.reg_error_access_denied),
    METHOD_UNAVAILABLE(R.string.reg_error_method_unavailable),
    SERVERERROR(R.string.reg_error_server),
    SERVER_UNAVAILABLE(R.string.reg_error_server_unavailable);

    /**
     * A resource id, not the text itself.
     */
    private final int errorMsg;

    ErrorStatus(int errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getErrorMsg() {
        return errorMsg;
    }
}
